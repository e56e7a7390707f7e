/*
 * Forwards enrollment requests to the tracker's experiment manager, either by experiment id or by
 * experiment name.
 */
package com.apptimize;

public class EnrollmentCallbacks {

    final ViewTracker tracker;

    public EnrollmentCallbacks(ViewTracker tracker) {
        this.tracker = tracker;
    }

    public void enrollExperiment(Long experimentId) {
        // A null id is skipped rather than unboxed, which would throw a NullPointerException.
        if (experimentId != null) {
            tracker.experimentManager.enrollExperiment(experimentId.longValue());
        }
    }

    public void markExperimentEnrolled(String name) {
        tracker.experimentManager.markExperimentEnrolled(name);
    }

}
