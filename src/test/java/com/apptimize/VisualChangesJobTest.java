package com.apptimize;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Job 11: a variant's values reach the views of a shown activity; the originals come back when cleared. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class VisualChangesJobTest
{
	/** The view path of a rule: the activity, then each view by class and position (the key tags are hidden, ""). */
	private static List<Key> path(final Activity activity, final View view)
	{
		final List<Key> keys = new ArrayList<>();
		View v = view;
		while (v.getParent() instanceof ViewGroup)
		{
			final ViewGroup parent = (ViewGroup) v.getParent();
			keys.add(0, ReflectionCache.getCached("", v.getClass(), null, parent.indexOfChild(v)));
			v = parent;
		}
		keys.add(0, ReflectionCache.getCached("", v.getClass(), null, 0));
		keys.add(0, ReflectionCache.getCached("", activity.getClass(), null));
		return keys;
	}

	private static Application app;

	/** The SDK's view tracker; Robolectric gives each test a new Application, which the SDK's lifecycle then hears too. */
	private static ViewTracker tracker()
	{
		SdkHarness.start();
		if (app != null && app != RuntimeEnvironment.getApplication())
		{
			RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ActivityCallbacks((LifecycleManager) Apptimize.lifecycle));
		}
		app = RuntimeEnvironment.getApplication();
		return Apptimize.serviceBinder.viewTracker;
	}

	/** A shown activity with a layout holding one TextView "A". */
	private static TextView show(final LinearLayout[] layout)
	{
		final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
		final Activity activity = controller.get();
		layout[0] = new LinearLayout(activity);
		final TextView text = new TextView(activity);
		text.setText("A");
		text.setGravity(Gravity.START | Gravity.TOP);
		layout[0].addView(text);
		activity.setContentView(layout[0]);
		controller.start().resume().visible();
		SdkHarness.settle();
		return text;
	}

	/** What an editor preview does once its images are in: the tracker's rules take the variant's values. */
	private static void preview(final ViewTracker tracker, final Input... inputs)
	{
		final List<Input> items = Arrays.asList(inputs);
		Apptimize.appContext.load(items, new ViewTracker.PreviewTask(tracker, tracker.g.getFirstId(), items));
		SdkHarness.settle();
	}

	private static Input change(final Activity activity, final View view, final Entry... values)
	{
		return new Input(path(activity, view), new ArrayList<>(Arrays.asList(values)));
	}

	@Test
	public void variantValuesReachTheViewsAndTheOriginalsComeBack() throws Exception
	{
		final ViewTracker tracker = tracker();
		final LinearLayout[] layout = new LinearLayout[1];
		final TextView text = show(layout);
		final Activity activity = (Activity) text.getContext();
		final int height = text.getMinimumHeight();

		preview(tracker, change(activity, text, new KeyedEntry("text", "B"), new KeyedEntry("gravity", Gravity.BOTTOM),
				new KeyedEntry("minimumHeight", 10), new KeyedEntry("ellipsize", TextUtils.TruncateAt.END.ordinal())));
		assertEquals("B", text.getText().toString());
		assertEquals(Gravity.BOTTOM, text.getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
		assertEquals(20, text.getMinimumHeight()); // 10 dp at xhdpi
		assertEquals(TextUtils.TruncateAt.END, text.getEllipsize());

		// an editor command clears the experiments and refreshes: the views get their own values back
		Apptimize.core.getEventFlusher().handleServerMessage(new JSONObject(), Apptimize.engine);
		SdkHarness.settle();
		assertEquals("A", text.getText().toString());
		assertEquals(Gravity.TOP, text.getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
		assertEquals(height, text.getMinimumHeight());
		assertEquals(null, text.getEllipsize());
	}

	@Test
	public void aViewAddedLaterGetsTheVariantOnTheNextLayoutPass()
	{
		final ViewTracker tracker = tracker();
		final LinearLayout[] layout = new LinearLayout[1];
		final TextView first = show(layout);
		final Activity activity = (Activity) first.getContext();
		final TextView late = new TextView(activity);
		late.setText("C");
		layout[0].addView(late);
		preview(tracker, change(activity, late, new KeyedEntry("text", "D")));
		assertEquals("D", late.getText().toString());
		assertEquals("A", first.getText().toString());
	}

	@Test
	public void aValueOfTheWrongTypeLeavesItsPropertyAndTheRestApplies()
	{
		final ViewTracker tracker = tracker();
		final TextView text = show(new LinearLayout[1]);
		preview(tracker, change((Activity) text.getContext(), text, new KeyedEntry("gravity", "bottom"), new KeyedEntry("text", "B")));
		assertEquals("B", text.getText().toString());
		assertEquals(Gravity.TOP, text.getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
	}
}
