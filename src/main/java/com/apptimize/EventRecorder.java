/*
 * Records SDK events keyed by ErrorCode and forwards them to an ExperimentManager once one is
 * attached. Only the first event for each code is kept; later events with the same code are
 * dropped. With flowMode 0, attachListener replays the events stored so far, and each new event
 * then goes straight to the manager. The map and listener are guarded by the instance lock, but
 * calls into the manager run outside it.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public class EventRecorder {
    private static final String[] strings = { decode(""), decode("") };

    public static int flowMode;

    /**
     * One entry per ErrorCode; the first data stored for a code is never replaced.
     */
    private Map<ErrorCode, Map<String, Object>> eventsByType = new HashMap<>();
    private ExperimentManager listener;

    public void attachListener(ExperimentManager manager) {
        int mode = flowMode;
        final Map<ErrorCode, Map<String, Object>> recorded;
        synchronized (this) {
            // Only the first manager is accepted; a later call returns without replaying anything.
            if (this.listener != null) {
                return;
            }
            this.listener = manager;
            if (mode != 0) {
                return;
            }
            // A snapshot is taken under the lock, so the replay below can run outside it while
            // recordEventWithData keeps writing the live map.
            recorded = new HashMap<>(eventsByType);
        }

        for (Map.Entry<ErrorCode, Map<String, Object>> entry : recorded.entrySet()) {
            manager.recordEvent(entry.getKey().getName(), entry.getValue());
            if (mode != 0) {
                break;
            }
        }
    }

    public void recordEvent(ErrorCode errorCode) {
        recordEventWithData(errorCode, new HashMap<String, Object>());
    }

    public void recordError(ErrorCode errorCode, Exception error) {
        recordEventWithData(errorCode, new ErrorData(this, error));
    }

    public void recordEventWithData(ErrorCode errorCode, Map<String, Object> data) {
        // The data is copied before locking, so the stored map does not change when the caller
        // later changes theirs; the manager receives this same copy.
        Map<String, Object> clonedData = new HashMap<>(data);
        final ExperimentManager target;
        synchronized (this) {
            // Duplicates are dropped: two recordMessage calls store and forward only the first
            // message, because both use ErrorCode.WARNING.
            if (eventsByType.containsKey(errorCode)) {
                return;
            }

            eventsByType.put(errorCode, clonedData);
            if (flowMode != 0) {
                return;
            }
            // The listener is read under the lock, and the manager is called only after the lock
            // is released.
            target = this.listener;
        }

        // With no listener yet, the event stays in eventsByType until attachListener replays it.
        if (target != null) {
            target.recordEvent(errorCode.getName(), clonedData);
        }
    }

    public void recordMessage(String message) {
        recordEventWithData(ErrorCode.WARNING, new WarningData(this, message));
    }

    public void logVerbose(String tag, String title, String details) {
        logEvent(tag, true, title, details);
    }

    public void logMessage(String tag, String title, String details) {
        logEvent(tag, false, title, details);
    }

    /**
     * Logs the title when verbose is true and the raw details when DebugSettings.logDetails is
     * set. It then records the details under ErrorCode.MESSAGE, so only the first logged message
     * is ever kept.
     */
    public void logEvent(String tag, boolean verbose, String title, String details) {
        if (verbose) {
            SdkLog.info(tag, strings[1] + title);
        }

        if (DebugSettings.logDetails) {
            SdkLog.info(tag, strings[0] + details);
        }

        // An empty details string is stored as it is, without encoding.
        if (!"".equals(details)) {
            details = IoUtils.encode(details);
        }

        EventData data = new EventData(this, title, details);

        recordEventWithData(ErrorCode.MESSAGE, data);
    }

    public String probeCallSite() {
        // The probe is given a null target, so invoke returns null at once; the returned text
        // comes from ProbeInspector.
        new EventProbe(this, null).invoke(null, "");
        return ProbeInspector.inspectCall(EventProbe.class);
    }

    public static String probeClassName() {
        return ProbeInspector.inspectClass(EventProbe.class);
    }

    public Object createProbe() {
        return new EventProbe(this, null);
    }

    // Strings are stored XOR-encoded with a five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 51;
                    break;
                case 1:
                    key = 19;
                    break;
                case 2:
                    key = 97;
                    break;
                case 3:
                    key = 119;
                    break;
                default:
                    key = 83;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /** The data of a recorded failure. */
    static final class ErrorData extends HashMap<String, Object> {
        ErrorData(EventRecorder recorder, Exception error) {
            put("exception", error.getClass().getName());
            // String.valueOf turns a null message into the text "null" instead of a null entry.
            put("message", String.valueOf(error.getMessage()));
            put("where", ProbeInspector.describe(error.getStackTrace()));
        }
    }

    /** The data of a recorded warning. */
    static final class WarningData extends HashMap<String, Object> {
        WarningData(EventRecorder recorder, String message) {
            put("message", message);
        }
    }

    /** The data of a logged message. */
    static final class EventData extends HashMap<String, Object> {
        EventData(EventRecorder recorder, String title, String details) {
            put("title", title);
            put("details", details);
        }
    }

    /** Probe of reflective calls: calls the named no-argument method of a target, recording a failure. */
    private final class EventProbe {
        EventProbe(EventRecorder recorder, Object unused) {
        }

        /**
         * A null target gives null. Any exception from the lookup or the call is recorded as a
         * WARNING and also gives null, so callers cannot tell a failure from a method that
         * returned null.
         */
        Object invoke(Object target, String methodName) {
            if (target == null) {
                return null;
            }
            try {
                return target.getClass().getMethod(methodName).invoke(target);
            } catch (Exception e) {
                recordError(ErrorCode.WARNING, e);
                return null;
            }
        }
    }
}
