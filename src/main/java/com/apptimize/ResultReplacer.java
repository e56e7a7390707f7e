package com.apptimize;

import java.lang.reflect.Method;

/** Replaces the result of a hooked method; HookManager returns what it gives. */
interface ResultReplacer
{
	Object replace(Method method, Object receiver, Object result);
}
