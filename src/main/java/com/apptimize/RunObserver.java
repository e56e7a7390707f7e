package com.apptimize;

import java.util.Map;

/** Observer of enrolments and tracked events (ExperimentManager's run observers). */
interface RunObserver
{
	void onEnrolled(long experimentId);

	void onTracked(String eventName, EventType eventType, Map<String, Object> metaData);
}
