/*
 * Follows activity start events and listener registrations to decide when the app enters the
 * foreground and when it leaves it, and notifies ForegroundListeners of each change. The
 * foreground/background state is read and changed under the tracker's monitor, but listener
 * callbacks run after the lock is released. Foreground begins when the first activity is added to
 * an empty visible set. Going to the background first sets a pending state and runs or schedules a
 * timer task; notifyBackground completes the change only if the state is still pending. The last
 * reported phase and activity are replayed to each newly added listener.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LifecycleTracker implements ForegroundObservable, LifecycleProvider {
    private final Environment environment;
    private final AppCache cache;
    /**
     * Weak keys let activities that have been garbage collected drop out of the set without
     * explicit removal.
     */
    Set<Activity> visibleActivities;
    /**
     * Starts out empty, so a listener added before any foreground change gets no replay.
     */
    private WeakReference<Activity> currentActivity;
    private ForegroundState state;
    private Scheduler timer;
    private List<ForegroundListenerWrapper> listeners;
    private Set<Activity> pausedActivities;
    /**
     * Written outside the lock, after the state change it records.
     */
    private LifecyclePhase phase;
    private static final String TAG;
    private static final String[] strings;

    static {
        final String[] values = new String[4];
        values[0] = decode("");
        values[1] = decode("");
        values[2] = decode("");
        values[3] = decode("");
        strings = values;
        TAG = LifecycleTracker.class.getSimpleName();
    }

    // Reverses the XOR encoding applied to the string table.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 114;
                    break;
                case 1:
                    key = 74;
                    break;
                case 2:
                    key = 99;
                    break;
                case 3:
                    key = 13;
                    break;
                default:
                    key = 99;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public LifecycleTracker(ActivityLifecycleSource lifecycle, Environment environment, AppCache cache) {
        // Copy-on-write lets notification loops walk a snapshot, so adding a listener during a
        // callback does not disturb the iteration.
        this.listeners = new CopyOnWriteArrayList<ForegroundListenerWrapper>();
        this.visibleActivities = Collections.newSetFromMap(new WeakHashMap<>());
        this.pausedActivities = Collections.newSetFromMap(new WeakHashMap<>());
        this.phase = LifecyclePhase.NONE;
        this.currentActivity = new WeakReference<>(null);
        this.cache = cache;
        this.environment = environment;
        this.timer = environment.getTaskFactory().newTask(new LifecycleTimerTask(this));
        this.state = ForegroundState.INITIAL;
        // With a null source no callbacks are registered, and state changes come only through
        // direct calls.
        if (lifecycle != null) {
            lifecycle.registerCallbacks(new LifecycleCallbacks(this, null));
        }
        if (LegacyActivityLifecycle.flag) {
            SdkLog.toggle = !SdkLog.toggle;
        }
    }

    @Override
    public void addListener(ForegroundListener listener) {
        // The current phase is replayed before the listener is added, so the replay cannot overlap
        // the first regular notification.
        this.notifyListener(listener);
        this.listeners.add(new ForegroundListenerWrapper(this.cache, listener));
    }

    private void notifyListener(ForegroundListener listener) {
        boolean flag = LegacyActivityLifecycle.flag;
        Activity activity = this.currentActivity.get();
        if (activity != null) {
            // The phase ordinal is mapped to a case. Case 1 reports a launch, case 2 reports the
            // background and case 3 reports a return; any other value reports nothing. When the
            // flag is false, each case makes one callback and returns. No callback is made at all
            // while the current activity is null.
            switch (LifecycleSwitchMaps.PHASE[this.phase.ordinal()]) {
                case 1:
                    listener.onActivityLaunched(activity);
                    if (!flag) {
                        return;
                    }
                case 2:
                    listener.onBackground();
                    if (!flag) {
                        return;
                    }
                case 3:
                    listener.onReturnToForeground(activity);
                default:
            }
        }
    }

    /**
     * The state is checked and changed under the lock, and listeners are called outside it. A call
     * made while the state is not PENDING_BACKGROUND, or while the flag is true, notifies no one.
     */
    final void notifyBackground() {
        boolean flag = LegacyActivityLifecycle.flag;
        boolean changed = false;
        synchronized (this) {
            if (this.state == ForegroundState.PENDING_BACKGROUND) {
                this.state = ForegroundState.BACKGROUND;
                changed = true;
                if (flag) {
                    changed = false;
                }
            }
        }

        if (changed) {
            this.phase = LifecyclePhase.BACKGROUNDED;
            Iterator iterator = this.listeners.iterator();
            while (iterator.hasNext()) {
                ForegroundListener listener = (ForegroundListener) iterator.next();
                listener.onBackground();
                if (flag) {
                    break;
                }
            }
        }

    }

    /**
     * If the state is already pending or in the background, only a log line is written. Otherwise
     * an immediate request runs the timer now; any other request schedules it with a delay of 600.
     * If the state leaves PENDING_BACKGROUND before notifyBackground runs, no background change is
     * reported.
     */
    private synchronized void moveToBackground(boolean immediate) {
        if (this.state != ForegroundState.PENDING_BACKGROUND && this.state != ForegroundState.BACKGROUND) {
            this.state = ForegroundState.PENDING_BACKGROUND;
            if (immediate) {
                this.timer.runNow();
                if (!LegacyActivityLifecycle.flag) {
                    return;
                }
            }

            this.timer.scheduleIfEarlier(600L);
        } else {
            SdkLog.info(TAG, strings[3]);
        }

    }

    private void moveToForeground(Activity activity) {
        boolean flag = LegacyActivityLifecycle.flag;
        boolean started = false;
        boolean launched = false;
        synchronized (this) {
            // The state ordinal is mapped to a case. Case 1 only logs. Case 2 sets FOREGROUND
            // without notifying anyone. Case 3 sets FOREGROUND and reports a launch. Case 4 sets
            // FOREGROUND and reports a return. With the flag false, each case stops at its own
            // break.
            switch (LifecycleSwitchMaps.STATE[this.state.ordinal()]) {
                case 1:
                    SdkLog.debug(TAG, strings[0]);
                    if (!flag) {
                        break;
                    }
                case 2:
                    this.state = ForegroundState.FOREGROUND;
                    if (!flag) {
                        break;
                    }
                case 3:
                    this.state = ForegroundState.FOREGROUND;
                    started = true;
                    launched = true;
                    if (!flag) {
                        break;
                    }
                case 4:
                    this.state = ForegroundState.FOREGROUND;
                    started = true;
                default:
                    break;
            }
        }

        if (started) {
            // The phase and current activity change only when listeners are about to be notified,
            // so a later addListener replays this transition.
            this.phase = launched ? LifecyclePhase.LAUNCHED : LifecyclePhase.RESUMED;
            this.currentActivity = new WeakReference<>(activity);
            Iterator iterator = this.listeners.iterator();

            while (iterator.hasNext()) {
                ForegroundListener listener = (ForegroundListener) iterator.next();
                // With the flag false, a launch gives each listener onActivityLaunched only, and a
                // return gives each listener onReturnToForeground only.
                if (launched) {
                    listener.onActivityLaunched(activity);
                    if (!flag) {
                        continue;
                    }
                }

                listener.onReturnToForeground(activity);
                if (flag) {
                    break;
                }
            }
        }
    }

    /**
     * Walks the current thread's stack from the top and returns true at the first frame whose
     * class and method names equal strings[1] and strings[2]. It returns false once every frame
     * has been checked. With the flag true, the loop stops after the first frame.
     */
    final boolean isCalledFromLifecycle() {
        boolean flag = LegacyActivityLifecycle.flag;
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int length = stackTrace.length;
        int index = 0;

        StackTraceElement element;
        do {
            if (index >= length) {
                return false;
            }

            element = stackTrace[index];
            if (element.getClassName().equals(strings[1]) && element.getMethodName().equals(strings[2])) {
                return true;
            }

            ++index;
        } while (!flag);

        return false;
    }

    /**
     * The emptiness check and the insertion happen under one lock, so only the call that adds the
     * first activity triggers moveToForeground. For example, starting activities A and then B
     * moves to the foreground once, for A.
     */
    final void onActivityStarted(Activity activity) {
        boolean wasEmpty;
        synchronized (this) {
            wasEmpty = this.visibleActivities.isEmpty();
            this.visibleActivities.add(activity);
        }

        if (wasEmpty) {
            this.moveToForeground(activity);
        }

    }

    final synchronized void markPaused(Activity activity) {
        this.pausedActivities.add(activity);
    }

    private synchronized void markResumed(Activity activity) {
        this.pausedActivities.remove(activity);
    }

    /**
     * Package-level entry point that forwards to the private method, allowing callers that only
     * hold a tracker reference.
     */
    static void markResumed(LifecycleTracker tracker, Activity activity) {
        tracker.markResumed(activity);
    }

    static void moveToBackground(LifecycleTracker tracker, boolean immediate) {
        tracker.moveToBackground(immediate);
    }
}
