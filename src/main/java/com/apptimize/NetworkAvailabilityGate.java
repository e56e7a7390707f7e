/*
 * Decides whether uploads should be skipped. The decision uses a persisted paused flag and, when
 * the app holds the permission checked, whether an active network is connected or connecting. The
 * constructor builds an event dispatcher through MethodRegistrar, loads the stored paused flag
 * from SettingsRegistry, and lets a non-null paused argument override it. setPaused changes the
 * flag, logs an event carrying the new state id, and saves the flag. All reads and writes of the
 * flag here are synchronized on the instance.
 */
package com.apptimize;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkAvailabilityGate implements EventTarget {

    private static final String TAG = NetworkAvailabilityGate.class.getSimpleName();
    private static final String[] lookupStrings = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };

    private boolean paused = false;
    private ReflectiveEventDispatcher dispatcher;
    private final Context appContext;

    private Environment environment;

    public NetworkAvailabilityGate(Context context, Boolean paused, Environment environment) {
        // The application context is kept rather than the passed context, which may be
        // shorter-lived.
        appContext = context.getApplicationContext();
        this.environment = environment;
        try {
            dispatcher =
                    new MethodRegistrar(this).register(lookupStrings[2],
                            NetworkAvailabilityGate.class.getDeclaredMethod("", new Class[]{boolean.class}))
                            .build(environment.getSessionRegistry());
        } catch (NoSuchMethodException e) {
            // On failure only the error is logged, and dispatcher stays null.
            SdkLog.error(TAG, lookupStrings[4], e);
        }

        // The stored value defaults to false. A non-null paused argument then goes through
        // setPaused, so the override is also logged and saved.
        this.paused = SettingsRegistry.getInstance().getBoolean(context, lookupStrings[3], false);
        if (paused != null) {
            setPaused(paused);
        }

    }


    @Override
    public synchronized long getStateId() {
        // The state id encodes the flag: 1 when paused, 0 otherwise.
        return paused ? 1 : 0;
    }

    /**
     * The lifecycle hooks are empty, so start, stop and reset do not change the gate.
     */
    @Override
    public void stop() {
    }

    @Override
    public void reset() {
    }

    @Override
    public void start() {
    }

    public synchronized boolean shouldSkipUpload() {
        // Pausing takes priority: a paused gate skips uploads without checking the network.
        if (paused) {
            SdkLog.info(TAG, lookupStrings[6]);
            return true;
        }
        boolean hasPermission =
                appContext.getApplicationContext().checkCallingOrSelfPermission(lookupStrings[8]) == PackageManager.PERMISSION_GRANTED;
        // Without the permission the network is not inspected and false is returned, so the upload
        // goes ahead.
        if (hasPermission) {
            ConnectivityManager cm =
                    (ConnectivityManager) appContext.getSystemService(lookupStrings[5]);

            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // No active network, or one that is neither connected nor connecting, means the upload
            // is skipped.
            if (netInfo == null || !netInfo.isConnectedOrConnecting()) {
                SdkLog.info(TAG, lookupStrings[7]);
                return true;
            }
            return false;
        }
        return false;
    }

    synchronized public boolean isPaused() {
        return paused;
    }

    synchronized private void setPausedInternal(boolean paused) {
        this.paused = paused;
    }

    synchronized public void setPaused(boolean paused)
    {
        // The flag is set before logging so that getStateId reports the new state. For example,
        // setPaused(true) logs state id 1.
        setPausedInternal(paused);
        dispatcher.logEvent(lookupStrings[1], getStateId(), paused);
        SettingsRegistry.getInstance().putBoolean(appContext, lookupStrings[0], paused);
    }

    // Unmasks a stored literal by XOR-ing each character with a five-value key
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key is chosen by i % 5, so the key sequence restarts every five characters.
            switch (i % 5) {
                case 0:
                    key = 52;
                    break;
                case 1:
                    key = 93;
                    break;
                case 2:
                    key = 92;
                    break;
                case 3:
                    key = 62;
                    break;
                default:
                    key = 2;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
