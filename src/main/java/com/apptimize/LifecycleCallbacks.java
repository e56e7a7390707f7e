/*
 * Forwards Android activity lifecycle events to a shared LifecycleTracker that keeps the set of
 * visible activities. Resume and create both mark the activity resumed and report it started, and
 * pause marks it paused. Stop and destroy remove the activity from the visible set, and the
 * removal that leaves the set empty moves the tracker to the background.
 */
package com.apptimize;

import android.app.Activity;

class LifecycleCallbacks implements LifecycleListener {

    final LifecycleTracker tracker;

    private LifecycleCallbacks(LifecycleTracker lifecycleTracker) {
        this.tracker = lifecycleTracker;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        onActivityCreated(activity);
    }

    @Override
    public void onActivityCreated(Activity activity) {
        LifecycleTracker.markResumed(this.tracker, activity);
        this.tracker.onActivityStarted(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        boolean isEmpty;
        // The lock on the tracker makes the membership check, removal and emptiness test one step.
        // A repeated call for an activity already removed returns early, so only one call sends
        // the tracker to the background.
        synchronized (this.tracker) {
            if (!this.tracker.visibleActivities.contains(activity)) {
                return;
            }
            this.tracker.visibleActivities.remove(activity);
            isEmpty = this.tracker.visibleActivities.isEmpty();
        }
        if (isEmpty) {
            LifecycleTracker.moveToBackground(this.tracker, !this.tracker.isCalledFromLifecycle());
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The last started activity stopping sends the app to the background.
        onActivityDestroyed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        this.tracker.markPaused(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.tracker.onActivityStarted(activity);
    }

    /**
     * The AccessMarker argument is ignored; this constructor only delegates to the private one.
     */
    LifecycleCallbacks(LifecycleTracker lifecycleTracker, AccessMarker accessMarker) {
        this(lifecycleTracker);
    }
}
