/*
 * Static factory whose create returns a new BackfillEvent each call; the private constructor keeps
 * the class from being instantiated.
 */
package com.apptimize;

final class BackfillEventFactory
{
	private BackfillEventFactory()
	{
	}

	static BackfillEvent create()
	{
		return new BackfillEvent();
	}
}
