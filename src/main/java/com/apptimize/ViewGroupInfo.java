package com.apptimize;

import android.annotation.TargetApi;
import android.view.ViewGroup;

/** Layout facts of a ViewGroup for the editor (API 18). */
final class ViewGroupInfo
{
	private ViewGroupInfo()
	{
	}

	@TargetApi(18)
	static Object describe(final ViewGroup group)
	{
		return group.getClipChildren();
	}
}
