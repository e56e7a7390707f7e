package com.apptimize;

/** Whether a metadata node takes part (its show conditions hold and nothing hides it). */
enum EnabledState
{
	ENABLED, DISABLED
}
