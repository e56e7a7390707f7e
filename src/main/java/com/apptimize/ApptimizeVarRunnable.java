/*
 * Runnable that resolves one variable registration and hands the result back through a shared
 * AtomicReference, so a caller on another thread can read it once run has finished.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/** Registers the task's variable and stores the result in returnValue. */
class ApptimizeVarRunnable implements Runnable {
    final VariableRegistration task;
    final AtomicReference returnValue;
    /**
     * Log message passed to the verbose log check at the start of run.
     */
    private static final String tag = decode("");

    ApptimizeVarRunnable(VariableRegistration task, AtomicReference returnValue) {
        this.task = task;
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        // When a config exists and its verbose log call returns true, the variable is handed back
        // as given, and both registration and the variable upload are skipped.
        if (Apptimize.config != null && Apptimize.config.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, tag)) {
            returnValue.set(task.apptimizeVar);
            return;
        }

        // Otherwise the instance returned by the registry becomes the result, not the task's own
        // variable; the messenger is then asked to send variables, and that step is skipped when
        // core or its messenger is null.
        ApptimizeVar registered = VariantRegistry.register(task.apptimizeVar);
        if (Apptimize.core != null) {
            ServerMessenger messenger = Apptimize.core.getMessenger();
            if (messenger != null) {
                messenger.sendVariables();
            }
        }
        returnValue.set(registered);
    }

    /** Decodes a string stored XOR-ed with a five-step key. */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 82;
                    break;
                case 1:
                    key = 87;
                    break;
                case 2:
                    key = 5;
                    break;
                case 3:
                    key = 62;
                    break;
                default:
                    key = 52;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
