/*
 * Reacts to an activity being shown. For a tracked activity it stops hooks, adds the events of the
 * activity root's nodes and binds that root to the decor view. Otherwise it starts hooks, adds the
 * activity's listeners and binds the decor view with no root.
 */
package com.apptimize;

import android.app.Activity;

/** Binds the shown activity's root view, or only registers its keys when the activity is not tracked. */
class ActivityAttachCallback implements ActivityCallback {
    final ViewTracker viewTracker;

    ActivityAttachCallback(ViewTracker tracker) {
        this.viewTracker = tracker;
    }

    @Override
    public void onActivity(Activity activity) {
        if (viewTracker.isActivityTracked(activity)) {
            HookManager.stop();

            viewTracker.experimentManager.addEvents(ViewTracker.getActivityRoot(this.viewTracker, activity).getNodeList());
            ViewTracker.bindRoot(this.viewTracker, ViewTracker.getActivityRoot(this.viewTracker, activity), ViewHelpers.getDecorView(activity));

            // With EventDispatcher.controlFlag set, the tracked path goes on into the untracked
            // one too.
            if (!EventDispatcher.controlFlag) {
                return;
            }
        }

        HookManager.start();

        viewTracker.experimentManager.addEvents(viewTracker.getActivityListeners(activity));
        ViewTracker.bindRoot(this.viewTracker, null, ViewHelpers.getDecorView(activity));
    }
}
