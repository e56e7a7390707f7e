package com.apptimize;

public class ValueCallbacks {

    final ViewTracker tracker;

    public ValueCallbacks(ViewTracker tracker) {
        this.tracker = tracker;
    }

    @SuppressWarnings("unused")
    public void onLongValue(Long value) {
        if (value != null) {
            tracker.viewHierarchy.enrollExperiment(value.longValue());
        }
    }

    @SuppressWarnings("unused")
    public void onStringValue(String value) {
        tracker.viewHierarchy.markExperimentEnrolled(value);
    }

}
