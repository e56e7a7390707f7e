package com.apptimize;

/** An enrolment record: experiment id, cycle and phase. */
final class EventRecord
{
	final Long id;
	final int cycle;
	final int phase;

	EventRecord(final Long id, final int cycle, final int phase)
	{
		this.id = id;
		this.cycle = cycle;
		this.phase = phase;
	}

	@Override
	public String toString()
	{
		return this.id + "/" + this.cycle + "/" + this.phase;
	}
}
