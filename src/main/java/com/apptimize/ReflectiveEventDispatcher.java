/*
 * Replays named calls onto an EventTarget by reflection and reports events to a SessionRegistry
 * under one sink name. invokeForResult looks up the Method by name, runs it while holding the
 * target's monitor, and returns the target's state id. During that call a thread-local PendingCall
 * holds the name and arguments. While the sink is active, trackEvent and logEvent use it to skip
 * an event echoed back with the same name and arguments. flushAndRecord flushes the sink before
 * tracking one event.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ReflectiveEventDispatcher {
    private final EventTarget target;
    private final SessionRegistry sink;
    private final String sinkName;
    private final Map<String, Method> methodMap;

    /**
     * Kept per thread, so a replay on one thread never suppresses events raised on another; null
     * when no replay is running.
     */
    private ThreadLocal<PendingCall> currentCall = new ThreadLocal<>();

    private final static String[] messages = new String[] {
            "".intern(),
            "".intern(),
            "".intern(),
            "".intern()
    };


    private static final String TAG = ReflectiveEventDispatcher.class.getSimpleName();

    ReflectiveEventDispatcher(EventTarget target, SessionRegistry sink, String sinkName, Map<String, Method> methodMap) {
        this.target = target;
        this.sink = sink;
        this.sinkName = sinkName;
        // Copied and then wrapped, so later changes to the caller's map do not alter lookups.
        this.methodMap = Collections.unmodifiableMap(new HashMap<>(methodMap));
    }

    public EventTarget getTarget() {
        return target;
    }

    public Method findMethod(String name) {
        return methodMap.get(name);
    }

    public long invokeForResult(String name, Object ...args) {
        // One reserved name only reads the state id under the same lock, without reflection or a
        // PendingCall.
        if (messages[2].equals(name)) {
            synchronized (target) {
                return target.getStateId();
            }
        }

        Method method = findMethod(name);

        // Set before invoking so events raised inside the method can recognise their own echo; the
        // finally block clears it even when the call fails.
        currentCall.set(new PendingCall(name, args));
        try {
            // Holding the target's monitor keeps other holders of that lock out, so the state id
            // read belongs to the call just made.
            synchronized(target) {
                method.invoke(target, args);
                return target.getStateId();
            }
        } catch (IllegalAccessException iae) {
            SdkLog.warn(TAG, messages[1], iae);
        } catch (InvocationTargetException ex) {
            SdkLog.warn(TAG, messages[3], ex);
        } finally {
            currentCall.set(null);
        }

        // Reached only after a reflective failure has been logged, so 0 is the result for a failed
        // call.
        return 0;
    }

    public void trackEvent(String name, long lastInternalTime, Object ...args) {
        // While the sink is inactive, the echo check is skipped and every event reaches
        // sink.track.
        if (sink.isActive()) {
            final PendingCall call = currentCall.get();
            // Only an exact repeat is skipped: a replayed start with no arguments suppresses a
            // start event with no arguments, but the same name with different arguments, compared
            // by Arrays.equals, is still tracked.
            if (call != null && PendingCall.getName(call).equals(name)) {
                if (Arrays.equals(PendingCall.getArgs(call), args)) {
                    // if called reentrantly with the same arguments
                    // we elide the event log.
                    return;
                }
            }
        }
        sink.track(sinkName, name, lastInternalTime, args);
    }


    public void flushAndRecord(long lastInternalTime) {
        sink.flush();
        // The sink is flushed first, then this event is tracked with an empty argument list,
        // passing through the same echo check as any trackEvent call.
        trackEvent(messages[0], lastInternalTime);
    }

    /**
     * Uses the same echo rule as trackEvent, but the event goes to sink.log instead of sink.track.
     */
    public void logEvent(String name, long lastInternalTime, Object ...args) {
        if (sink.isActive()) {
            final PendingCall call = currentCall.get();
            if (call != null && PendingCall.getName(call).equals(name)) {
                if (Arrays.equals(PendingCall.getArgs(call), args)) {
                    // if called reentrantly with the same arguments
                    // we elide the event log.
                    return;
                }
            }
        }
        sink.log(sinkName, name, lastInternalTime, args);
    }

    public void recordTime(long elapsedTime) {
        sink.recordTime(sinkName, elapsedTime);
    }

    /** The replayed call that runs on this thread; its own echo is not logged again. */
    static final class PendingCall {
        private final String name;
        private final Object[] args;

        PendingCall(final String name, final Object[] args) {
            this.name = name;
            this.args = args;
        }

        static String getName(final PendingCall call) {
            return call.name;
        }

        static Object[] getArgs(final PendingCall call) {
            return call.args;
        }
    }
}
