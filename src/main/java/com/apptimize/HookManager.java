package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class HookManager {
    private static boolean initialized;
    private static boolean enabled;
    private static boolean disabled;
    private static boolean enabled2;
    private static boolean allowed;
    private static volatile boolean enabledVolatile;
    private static final Lock lock;
    private static Map<Method, CopyOnWriteArrayList<HookCallback>> hooksByMethod;
    private static Map<Method, Replacement> methodHandlers;

    private static boolean dirty;
    private static boolean flagI;

    private static final String[] encodedStrings;

    public static synchronized void pause() {
        // Among the checks here, only canDispatch reads this flag; isReady and canRun ignore
        // pausing.
        disabled = true;
    }

    public static synchronized void resume() {
        disabled = false;
    }

    public static void setEnabled(boolean newValue) {
        enabled2 = newValue;
        if (enabled2 == false) {
            Logger2.log(encodedStrings[29], encodedStrings[28]);
        }
    }

    public static void setAllowed(boolean newValue) {
        allowed = newValue;
        if (allowed == false) {
            Logger2.log(encodedStrings[27], encodedStrings[26]);
        }
    }

    // While paused, dispatch depends on the allowed flag instead of the enabled flag.
    public static synchronized boolean canDispatch() {
        // Nothing dispatches before initialization, whatever the other flags hold.
        return initialized && (disabled ? allowed : enabled2);
    }

    public static synchronized boolean isReady() {
        // Unlike canDispatch, this ignores pausing.
        return initialized && enabled2;
    }

    public static synchronized boolean canRun() {
        // Either flag alone is enough here, even before initialization.
        return enabled2 || allowed;
    }

    public static boolean isSampling() {
        // Reads enabled, which setEnabled does not touch; setEnabled writes enabled2.
        return enabled;
    }

    public static void start() {
        enabledVolatile = true;
    }

    public static void stop() {
        enabledVolatile = false;
    }

    public static boolean hasPending() {
        return lock.count() > 0;
    }

    private static boolean falseValue() {
        return false;
    }
}
