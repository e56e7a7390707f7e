package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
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

	/** An editor's preview in JSON, past its hidden (empty) command name: the tracker's rules take the variant's values. */
	private static void preview(final ViewTracker tracker, final Input... inputs) throws JSONException
	{
		new SyncListener(tracker).handleEdit(new JSONObject(new JSONObject().put("", Input.toJson(Arrays.asList(inputs))).toString()));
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
		final ColorDrawable background = new ColorDrawable(Color.RED);
		text.setBackground(background);

		// the image is not loaded (its value names are hidden, so none is asked for): the view keeps its background
		preview(tracker, change(activity, text, new KeyedEntry("text", "B"), new KeyedEntry("gravity", Gravity.BOTTOM),
				new KeyedEntry("minimumHeight", 10), new KeyedEntry("ellipsize", TextUtils.TruncateAt.END.ordinal()),
				new KeyedEntry("background", "https://images.test/b.png")));
		assertSame(background, text.getBackground());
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
	public void aViewAddedLaterGetsTheVariantOnTheNextLayoutPass() throws Exception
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
	public void aValueOfTheWrongTypeLeavesItsPropertyAndTheRestApplies() throws Exception
	{
		final ViewTracker tracker = tracker();
		final TextView text = show(new LinearLayout[1]);
		preview(tracker, change((Activity) text.getContext(), text, new KeyedEntry("gravity", Gravity.BOTTOM)));
		// the next variant's gravity is not written: the original comes back, not the last variant's
		preview(tracker, change((Activity) text.getContext(), text, new KeyedEntry("gravity", "bottom"), new KeyedEntry("text", "B")));
		assertEquals("B", text.getText().toString());
		assertEquals(Gravity.TOP, text.getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
	}
}
