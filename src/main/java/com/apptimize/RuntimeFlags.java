package com.apptimize;

/** Opaque build switches; all stay 0. */
final class RuntimeFlags
{
	static final int SPLITBUILD = 0;
	static final int flag = 0;
	static final int stopEarly = 0;
	static final int controlFlag = 0;

	private RuntimeFlags()
	{
	}
}
