package com.apptimize;

/** Whether a node has show conditions and all of them hold. */
enum VisibleState
{
	VISIBLE, NOT_VISIBLE
}
