/*
 * Returns a new, empty KeyChangeEndEvent on each call; the caller sets previousKey.
 */
package com.apptimize;

final class KeyChangeEndEventFactory
{
	private KeyChangeEndEventFactory()
	{
	}

	static KeyChangeEndEvent create()
	{
		return new KeyChangeEndEvent();
	}
}
