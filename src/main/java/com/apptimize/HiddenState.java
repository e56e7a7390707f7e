package com.apptimize;

/** Whether one of a node's hide conditions holds. */
enum HiddenState
{
	HIDDEN, SHOWN
}
