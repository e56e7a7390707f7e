/*
 * Forwards each Android activity lifecycle callback to the listeners held by a LifecycleManager,
 * calling every listener's matching method in iteration order and passing only the activity. Each
 * handler reads LegacyActivityLifecycle.skipRest once before its loop. When that flag is set,
 * dispatch ends after the first listener. The Bundle given to the create and save-state callbacks
 * is never forwarded.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Iterator;

class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Handlers iterate manager.listeners live on every callback, so a listener added or removed
     * between callbacks takes part from the next callback onward.
     */
    final LifecycleManager manager;

    ActivityCallbacks(LifecycleManager manager) {
        this.manager = manager;
    }

    /**
     * The saved-state Bundle is dropped here, so listeners cannot tell a fresh creation from a
     * recreation through this path.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // The flag is copied once per callback, so a listener that changes the static flag
        // mid-loop does not alter how far this dispatch goes.
        boolean skipRest = LegacyActivityLifecycle.skipRest;
        Iterator iterator = this.manager.listeners.iterator();

        while(iterator.hasNext()) {
            LifecycleListener listener = (LifecycleListener)iterator.next();
            listener.onActivityCreated(activity);
            // With three listeners, a set flag means only the first is called, while a clear flag
            // calls all three in order.
            if(skipRest) {
                break;
            }
        }

    }

    @Override
    public void onActivityStarted(Activity activity) {
        boolean skipRest = LegacyActivityLifecycle.skipRest;
        Iterator iterator = this.manager.listeners.iterator();

        while(iterator.hasNext()) {
            LifecycleListener listener = (LifecycleListener)iterator.next();
            listener.onActivityStarted(activity);
            if(skipRest) {
                break;
            }
        }

    }

    @Override
    public void onActivityResumed(Activity activity) {
        boolean skipRest = LegacyActivityLifecycle.skipRest;
        Iterator iterator = this.manager.listeners.iterator();

        while(iterator.hasNext()) {
            LifecycleListener listener = (LifecycleListener)iterator.next();
            listener.onActivityResumed(activity);
            if(skipRest) {
                break;
            }
        }

    }

    @Override
    public void onActivityPaused(Activity activity) {
        boolean skipRest = LegacyActivityLifecycle.skipRest;
        Iterator iterator = this.manager.listeners.iterator();

        while(iterator.hasNext()) {
            LifecycleListener listener = (LifecycleListener)iterator.next();
            listener.onActivityPaused(activity);
            if(skipRest) {
                break;
            }
        }

    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean skipRest = LegacyActivityLifecycle.skipRest;
        Iterator iterator = this.manager.listeners.iterator();

        while(iterator.hasNext()) {
            LifecycleListener listener = (LifecycleListener)iterator.next();
            listener.onActivityStopped(activity);
            if(skipRest) {
                break;
            }
        }

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        boolean skipRest = LegacyActivityLifecycle.skipRest;
        Iterator iterator = this.manager.listeners.iterator();

        while(iterator.hasNext()) {
            LifecycleListener listener = (LifecycleListener)iterator.next();
            // Listeners get only the activity, so they cannot write into the outState bundle
            // through this callback.
            listener.onActivitySaveInstanceState(activity);
            if(skipRest) {
                break;
            }
        }

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        boolean skipRest = LegacyActivityLifecycle.skipRest;
        Iterator iterator = this.manager.listeners.iterator();

        while(iterator.hasNext()) {
            LifecycleListener listener = (LifecycleListener)iterator.next();
            listener.onActivityDestroyed(activity);
            if(skipRest) {
                break;
            }
        }

    }


}
