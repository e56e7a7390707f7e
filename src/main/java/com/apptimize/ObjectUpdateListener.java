/*
 * Reacts to an object update by looking up the view tree root cached for that object. Only when a
 * root exists does it post a FragmentRunnable with the object, position and root to the tracker's
 * executor, and then mark the editor session dirty.
 */
package com.apptimize;

class ObjectUpdateListener implements ObjectChangeListener {
    final ViewTracker viewTracker;

    private ObjectUpdateListener(ViewTracker tracker) {
        this.viewTracker = tracker;
    }

    @Override
    public void onObjectUpdated(Object object, int position) {
        final ViewTreeRoot root = viewTracker.objectCache.getValue(object);
        if (root != null) {
            viewTracker.executor.post(new FragmentRunnable(this, object, position, root));
            viewTracker.editorSession.markDirty();
        }
    }

    /**
     * The tag argument is not stored; this constructor only calls the private one.
     */
    ObjectUpdateListener(ViewTracker tracker, AccessTag tag) {
        this(tracker);
    }
}
