package com.apptimize;

/** Something sent to the server under a key. */
public interface KeyedItem
{
	String getKey();
}
