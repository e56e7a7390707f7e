package com.apptimize;

class ObjectUpdateListener implements ObjectChangeListener {
    final ViewTracker viewTracker;

    private ObjectUpdateListener(ViewTracker tracker) {
        this.viewTracker = tracker;
    }

    @Override
    public void onObjectUpdated(Object object, int changeType) {
        final ListenerTracker listenerTracker = viewTracker.objectCache.lookup(object);
        if (listenerTracker != null) {
            viewTracker.executor.execute(new FragmentRunnable(this, object, changeType, listenerTracker));
            viewTracker.sessionRecorder.markDirty();
        }
    }

    ObjectUpdateListener(ViewTracker tracker, ViewTrackerAccessor accessor) {
        this(tracker);
    }
}
