package com.apptimize;

class ObjectUpdateListener implements ObjectChangeListener {
    final ViewTracker viewTracker;

    private ObjectUpdateListener(ViewTracker tracker) {
        this.viewTracker = tracker;
    }

    @Override
    public void onObjectUpdated(Object object, int changeType) {
        final Data listenerTracker = viewTracker.objectCache.getValue(object);
        if (listenerTracker != null) {
            viewTracker.executor.post(new FragmentRunnable(this, object, changeType, listenerTracker));
            viewTracker.editorSession.markDirty();
        }
    }

    ObjectUpdateListener(ViewTracker tracker, AccessTag accessor) {
        this(tracker);
    }
}
