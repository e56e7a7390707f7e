package com.apptimize;

/** Something that writes its state to storage. */
interface Persister
{
	void persist();
}
