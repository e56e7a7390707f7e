/*
 * Runs the SDK start sequence: optionally installs hooks, flushes pending configuration into the
 * engine, sets up HookManager with the cache path, posts a startup event, then picks a lifecycle
 * source suited to the Android version and wires the tracker and service binder to it. It reads
 * and writes static state on Apptimize (config, engine, lifecycle, tracker, serviceBinder,
 * controlFlag), so config and engine must already be set before run is called. The strings array
 * holds its log messages and is built by decode when the class loads.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Build;

class ApptimizeStartTask implements Runnable {
    /**
     * Supplies the context and options through its outer field.
     */
    final StartupTask initializer;
    final boolean enableQALogs;

    ApptimizeStartTask(StartupTask initializer, boolean enableQALogs) {
        this.initializer = initializer;
        this.enableQALogs = enableQALogs;
    }

    @Override
    public void run() {
        int controlFlag = com.apptimize.Apptimize.controlFlag;
        // Hook initialization is skipped when hooks are disabled
        hookSetup: {
            if (com.apptimize.Apptimize.hooksDisabled()) {
                SdkLog.info(Apptimize.TAG, strings[0]);
                // With hooks disabled and a zero control flag, the labelled break skips cache-file
                // writing and HookManager.initialize, and execution resumes at flushPending.
                if (controlFlag == 0) {
                    break hookSetup;
                }
            }
            // The || short-circuits: if writing the cache file fails, initialize is never
            // attempted and the failure message is logged. Enabling from options happens only when
            // both calls succeed.
            if (!com.apptimize.Apptimize.config.writeCacheFile(strings[1])
                    || !HookManager.initialize(initializer.outer.context, com.apptimize.Apptimize.engine, enableQALogs)) {
                SdkLog.info(
                    Apptimize.TAG, strings[2]);
            } else {
                HookManager.setEnabled(initializer.outer.options.isHookingEnabled());
            }
        }

        // This runs whether hook setup succeeded, failed or was skipped.
        com.apptimize.Apptimize.config.flushPending(com.apptimize.Apptimize.engine);
        HookManager
            .setup(com.apptimize.Apptimize.engine, initializer.outer.context, com.apptimize.Apptimize.config.getCachePath(initializer.outer.context));

        // The STARTUP event is posted only while the hook manager is not sampling.
        if (!HookManager.isSampling()) {
            com.apptimize.Apptimize.engine.getSessionRegistry().post(EventType.STARTUP);
        }

        // The cache file is deleted on every run after setup has received its path, even when
        // writeCacheFile was skipped.
        com.apptimize.Apptimize.config.deleteCacheFile();


        // Below API level 14 the platform has no Application.ActivityLifecycleCallbacks, so a
        // legacy lifecycle built on the context's class loader is used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Apptimize.lifecycle = new LegacyActivityLifecycle(initializer.outer.context.getClassLoader());


            // Only an Activity context can be registered. For any other context the legacy
            // lifecycle stays in place unregistered, and it is still non-null.
            if (initializer.outer.context instanceof Activity) {
                Apptimize.lifecycle.register((Activity)initializer.outer.context);
                if (controlFlag != 0) {
                    Apptimize.lifecycle = LifecycleManager.create(initializer.outer.context);
                }
            }
        } else {
            Apptimize.lifecycle = LifecycleManager.create(initializer.outer.context);
        }

        // The tracker and binder receive the same lifecycle instance, and both are skipped when no
        // lifecycle was obtained.
        if (Apptimize.lifecycle != null) {
            Apptimize.tracker = new LifecycleTracker(Apptimize.lifecycle, com.apptimize.Apptimize.engine, com.apptimize.Apptimize.config);

            Apptimize.serviceBinder = new ServiceBinder(Apptimize.lifecycle, com.apptimize.Apptimize.engine, com.apptimize.Apptimize.config);
        }

        if (SdkLog.controlFlag) {
            controlFlag++;
            com.apptimize.Apptimize.controlFlag = controlFlag;
        }
    }

    /**
     * run uses entry 0 as the hooks-disabled log message, passes entry 1 to writeCacheFile, and
     * logs entry 2 when hook initialization fails.
     */
    private static final String[] strings = new String[] {
        decode(""),
        decode(""),
        decode("")
    };

    // Reverses the character-wise XOR applied to the stored strings
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int mask;
            // The mask cycles with period 5. Index 7 takes 7 % 5 = 2, which is mask 71, and index
            // 10 reuses the index-0 mask 67. Applying the same XOR twice restores the input.
            switch (index % 5) {
                case 0:
                    mask = 67;
                    break;
                case 1:
                    mask = 124;
                    break;
                case 2:
                    mask = 71;
                    break;
                case 3:
                    mask = 19;
                    break;
                default:
                    mask = 99;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
