package com.apptimize;

import java.lang.reflect.Method;

/** Replaces the result of a hooked method; HookManager returns what it gives. */
interface Handler2
{
	Object replace(Method method, Object receiver, Object result);
}
