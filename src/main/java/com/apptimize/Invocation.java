package com.apptimize;

/** A call that yields a value; Invoker runs it and falls back on a throw. */
interface Invocation<T>
{
	T invoke();
}
