package com.apptimize;

import android.view.View;
import android.widget.TextView;

abstract class ViewPropertyAdapter<V extends View, T> implements ViewBinder<T, V>
{
	/** Writes the bits of gravity under mask, keeping the others. */
	static void applyGravity(final TextView view, final int gravity, final int mask)
	{
		view.setGravity((view.getGravity() & ~mask) | (gravity & mask));
	}
}
