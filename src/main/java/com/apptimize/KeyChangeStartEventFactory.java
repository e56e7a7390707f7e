/*
 * Returns a new, empty KeyChangeStartEvent on each call; the caller sets newKey.
 */
package com.apptimize;

final class KeyChangeStartEventFactory
{
	private KeyChangeStartEventFactory()
	{
	}

	static KeyChangeStartEvent create()
	{
		return new KeyChangeStartEvent();
	}
}
