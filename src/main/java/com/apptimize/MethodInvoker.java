package com.apptimize;

import java.lang.reflect.Method;

/** Entry of the fixed-arity native trampolines: the first value is the hooked call's result. */
final class MethodInvoker
{
	private MethodInvoker()
	{
	}

	static Object invoke(final Object target, final Method method, final Object result, final Object a1,
			final Object a2, final Object a3, final Object a4, final Object a5, final Object a6, final Object a7)
	{
		return HookManager.invokeWithArgs(target, method, result, a1, a2, a3, a4, a5, a6, a7);
	}
}
