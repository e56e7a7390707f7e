package com.apptimize;

/** Whether all of a node's show conditions hold. */
enum VisibleState
{
	VISIBLE, NOT_VISIBLE
}
