package com.apptimize;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

/** View helpers of the view tracker. */
final class ViewHelpers
{
	static boolean state;

	private ViewHelpers()
	{
	}

	static View getDecorView(final Activity activity)
	{
		return activity.getWindow().getDecorView();
	}

	/** @return what to add to the view's left/top to get its position in its window */
	static Point getOffset(final View view)
	{
		final int[] location = new int[2];
		view.getLocationInWindow(location);
		return new Point(location[0] - view.getLeft(), location[1] - view.getTop());
	}

	static int getVisibility(final View view)
	{
		return view.getVisibility();
	}
}
