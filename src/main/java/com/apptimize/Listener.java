package com.apptimize;

import java.lang.reflect.Method;

/** Told of every call of a method hooked through HookManager. */
interface Listener
{
	void onInvoke(Method method, Object receiver, Object[] args, Object result);
}
