package com.apptimize;

import android.view.View;

class FragmentAttachTask implements Runnable {
    final ViewTracker tracker;
    final Object fragment;
    final View root;
    final Integer pageAdapterPosition;

    FragmentAttachTask(ViewTracker tracker, Object fragment, View root, Integer pageAdapterPosition) {
        this.tracker = tracker;
        this.fragment = fragment;
        this.root = root;
        this.pageAdapterPosition = pageAdapterPosition;
    }

    @Override
    public void run() {
        Boolean changed = tracker.objectVisibility.get(fragment);

        if (!tracker.restrictToVisible || (changed != null && changed)) {
            ViewTracker.access$1600(tracker, ViewTracker.buildSnapshot(tracker, fragment, root, pageAdapterPosition), root);
        } else {
            ViewTracker.clearFragment(tracker, fragment, pageAdapterPosition);
            ViewTracker.access$1600(tracker, null, root);
        }
    }
}
