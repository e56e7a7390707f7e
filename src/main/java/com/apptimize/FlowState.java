package com.apptimize;

/** Opaque flow switch of the preprocessing chain; stays 0. */
final class FlowState
{
	static final int flowMode = 0;

	private FlowState()
	{
	}
}
