package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** A variant's values reach the views of a shown activity; the originals come back when cleared. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class VisualChangesJobTest
{
	/** The view path of a rule: the root's key, its top view, then each view by class and position (the key tags are hidden, ""). */
	private static List<Key> path(final Key root, final View top, final View view)
	{
		final List<Key> keys = new ArrayList<>();
		for (View v = view; v != top; v = (View) v.getParent())
		{
			keys.add(0, ReflectionCache.getCached("", v.getClass(), null, ((ViewGroup) v.getParent()).indexOfChild(v)));
		}
		keys.add(0, ReflectionCache.getCached("", top.getClass(), null, 0));
		keys.add(0, root);
		return keys;
	}

	/** The tests run as where the hook agent loads (HooksJobTest's stand-in agent), so the window and fragment hooks are joined. */
	@Before
	public void standInAgent() throws Exception
	{
		HooksJobTest.setAgent(HooksJobTest.Agent.class);
		final Field initialized = HookManager.class.getDeclaredField("initialized");
		initialized.setAccessible(true);
		initialized.set(null, true);
		HookManager.setEnabled(true);
	}

	/** What the agent's trampoline does after a call of the hooked method of that name: hands the call to HookManager. */
	private static void hooked(final String name, final Object receiver, final Object... args)
	{
		for (final Method method : HooksJobTest.Agent.ids.keySet())
		{
			if (method.getName().equals(name))
			{
				HookManager.invokeHooked(receiver, method, null, args);
			}
		}
		SdkHarness.settle();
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
		new EditorCommandHandler(tracker).handleEdit(new JSONObject(new JSONObject().put("", Input.toJson(Arrays.asList(inputs))).toString()));
		SdkHarness.settle();
	}

	private static Input change(final Key root, final View top, final View view, final Entry... values)
	{
		return new Input(path(root, top, view), new ArrayList<>(Arrays.asList(values)));
	}

	private static Input change(final Activity activity, final View view, final Entry... values)
	{
		return change(ReflectionCache.getCached("", activity.getClass(), null), view.getRootView(), view, values);
	}

	/** An editor command clears the experiments and refreshes: the views get their own values back. */
	private static void clear() throws Exception
	{
		Apptimize.core.getMessenger().handleServerMessage(new JSONObject(), Apptimize.engine);
		SdkHarness.settle();
	}

	/** A fragment whose view is a TextView "A". */
	public static final class Page extends Fragment
	{
		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle state)
		{
			final TextView text = new TextView(getActivity());
			text.setText("A");
			return text;
		}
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

		clear();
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

	@Test
	public void aDialogOfATrackedActivityGetsTheVariantAndItsOwnTextBack() throws Exception
	{
		final ViewTracker tracker = tracker();
		final Activity activity = (Activity) show(new LinearLayout[1]).getContext();
		final Dialog dialog = new Dialog(activity);
		final TextView text = new TextView(dialog.getContext());
		text.setText("A");
		dialog.setContentView(text);
		dialog.show();
		final View root = dialog.getWindow().getDecorView();
		hooked("addView", activity.getWindowManager(), root, dialog.getWindow().getAttributes());
		preview(tracker, change(ReflectionCache.getCached("", root.getClass(), activity.getClass()), root, text, new KeyedEntry("text", "B")));
		assertEquals("B", text.getText().toString());
		clear();
		assertEquals("A", text.getText().toString());
		dialog.dismiss();
		hooked("removeViewImmediate", activity.getWindowManager(), root);
		assertEquals(0, tracker.getWindowViews().size());
	}

	@Test
	public void aFragmentsViewGetsTheVariantAndItsOwnTextBack() throws Exception
	{
		final ViewTracker tracker = tracker();
		final LinearLayout[] layout = new LinearLayout[1];
		final Activity activity = (Activity) show(layout).getContext();
		layout[0].setId(1);
		final Page page = new Page();
		activity.getFragmentManager().beginTransaction().add(1, page).commitNow();
		final TextView text = (TextView) page.getView();
		hooked("onViewCreated", page, text, null);
		preview(tracker, change(ReflectionCache.getCached("", Page.class, null, null), text, text, new KeyedEntry("text", "B")));
		assertEquals("B", text.getText().toString());
		clear();
		assertEquals("A", text.getText().toString());
	}
}
