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

            viewTracker.viewHierarchy.addEvents(ViewTracker.access$1500(this.viewTracker, activity).getListeners());
            ViewTracker.access$1600(this.viewTracker, ViewTracker.access$1500(this.viewTracker, activity), ViewHelpers.getDecorView(activity));

            if (!EventDispatcher.controlFlag) {
                return;
            }
        }

        HookManager.start();

        viewTracker.viewHierarchy.addEvents(viewTracker.getActivityListeners(activity));
        ViewTracker.access$1600(this.viewTracker, null, ViewHelpers.getDecorView(activity));
    }
}
