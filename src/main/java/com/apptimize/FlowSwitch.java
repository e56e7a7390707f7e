/*
 * Holds one mutable static int, flowMode, starting at 0; never instantiated.
 */
package com.apptimize;

final class FlowSwitch
{
	static int flowMode;

	private FlowSwitch()
	{
	}
}
