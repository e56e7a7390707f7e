/*
 * When run, stores the variable and value held by a DynamicVarUpdater into
 * Apptimize.dynamicVariables.
 */
package com.apptimize;

class SetDynamicVarTask implements Runnable {
    private final static String logTag = decode("");
    final DynamicVarUpdater updater;

    SetDynamicVarTask(DynamicVarUpdater updater) {
        this.updater = updater;
    }

    public void run() {
        // When a config exists and its log call returns true, the task returns without storing
        // anything. With no config, the value is always stored.
        if (Apptimize.config != null) {
            if (Apptimize.config.log(ApptimizeOptions.LogLevel.VERBOSE,
                    Apptimize.TAG, logTag)) {
                return;
            }
        }
        // The put replaces any value already stored for the same variable.
        Apptimize.dynamicVariables.put(updater.dynVar, updater.value);
    }

    // Strings are stored XOR-encoded with a five-value key
    private static String decode(String encoded) {
        // The key cycles by index modulo 5, as in the other decode helpers; applying the same XOR
        // twice restores the input.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 74;
                    break;
                case 1:
                    key = 11;
                    break;
                case 2:
                    key = 75;
                    break;
                case 3:
                    key = 23;
                    break;
                default:
                    key = 22;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
