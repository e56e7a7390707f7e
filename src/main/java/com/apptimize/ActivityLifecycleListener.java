package com.apptimize;

import android.app.Activity;

class ActivityLifecycleListener implements ActivityCallback {
    final ViewTracker viewTracker;

    ActivityLifecycleListener(ViewTracker tracker) {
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
