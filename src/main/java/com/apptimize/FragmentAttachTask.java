/*
 * Runnable that binds a fragment's root view into a ViewTracker and decides whether the fragment
 * gets its own object root.
 */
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
        // A fragment with no entry counts as not tracked.
        Boolean hostTracked = tracker.hostActivityTracked.get(fragment);

        // Binds under the fragment's own object root when tracking is not limited to explicitly
        // enabled hosts, or the host is marked tracked; otherwise it still gathers listeners and
        // binds with a null object root.
        if (!tracker.explicitlyEnabledOnly || (hostTracked != null && hostTracked)) {
            ViewTracker.bindRoot(tracker, ViewTracker.getObjectRoot(tracker, fragment, root, pageAdapterPosition), root);
        } else {
            ViewTracker.getObjectListeners(tracker, fragment, pageAdapterPosition);
            ViewTracker.bindRoot(tracker, null, root);
        }
    }
}
