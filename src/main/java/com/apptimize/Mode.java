/*
 * A plain three-value enum; values() and ordinal() follow this declaration order.
 */
package com.apptimize;

enum Mode
{
	STARTED, STOPPED, PAUSED
}
