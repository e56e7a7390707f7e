package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;

/**
 * Reports each window's root view (a dialog's, a popup's) as the window manager adds and removes it,
 * through hooks on its addView/removeView: Android gives no callback for this.
 */
class WindowSource implements Listener
{
	private WindowListener listener;

	WindowSource(final EventDispatcher executor, final Environment environment)
	{
		try
		{
			final Class<?> windowManager = Class.forName("android.view.WindowManagerImpl");
			HookManager.hookMethod(this, windowManager, "addView", View.class, ViewGroup.LayoutParams.class);
			HookManager.hookMethod(this, windowManager, "removeView", View.class);
			HookManager.hookMethod(this, windowManager, "removeViewImmediate", View.class);
		}
		catch (final ClassNotFoundException e)
		{
			environment.getErrorReporter().recordEvent(ErrorCode.MISSING_CLASS);
		}
	}

	void setListener(final WindowListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onInvoke(final Method method, final Object receiver, final Object[] args, final Object result)
	{
		if (method.getName().equals("addView"))
		{
			this.listener.onWindowAdded(new WindowRef(args[0]), (View) args[0]);
		}
		else
		{
			this.listener.onWindowRemoved(new WindowRef(args[0]));
		}
	}

	/** Told of each window's root view as it is added and removed. */
	interface WindowListener
	{
		void onWindowAdded(WindowRef ref, View root);

		void onWindowRemoved(WindowRef ref);
	}
}
