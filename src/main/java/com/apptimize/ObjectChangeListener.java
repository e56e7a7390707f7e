package com.apptimize;

/** Told when a page object (a fragment in a pager) moves to another position. */
interface ObjectChangeListener
{
	void onObjectUpdated(Object object, int position);
}
