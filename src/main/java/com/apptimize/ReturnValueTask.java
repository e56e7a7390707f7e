/*
 * Fetches the user id from Apptimize.core and stores it in a shared AtomicReference for the code
 * that scheduled this task. When core is null, an error is logged instead and the reference keeps
 * whatever value it held before.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class ReturnValueTask implements Runnable {

    final AtomicReference returnValue;

    final SyncStringSupplier owner;

    private static final String[] STRINGS = decodeStrings();

    // XOR-decodes the obfuscated string table
    private static String[] decodeStrings() {
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] charArray = encoded[index].toCharArray();
            for (int position = 0; position < charArray.length; position++) {
                // Each character is XORed with the key character at position modulo 5.
                charArray[position] = (char) (charArray[position] ^ "^$~/<".charAt(position % 5));
            }
            decoded[index] = new String(charArray).intern();
        }
        return decoded;
    }

    ReturnValueTask(SyncStringSupplier owner, AtomicReference returnValue) {
        this.owner = owner;
        this.returnValue = returnValue;
    }

    @Override // java.lang.Runnable
    public void run() {
        // The body runs only when config is null or its VERBOSE log call returns false. A true
        // result from log skips both the error and the fetch.
        if (Apptimize.config == null || !Apptimize.config.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, STRINGS[1])) {
            if (Apptimize.core == null) {
                SdkLog.error(Apptimize.TAG, STRINGS[0]);
            } else {
                this.returnValue.set(Apptimize.core.getUserId());
            }
        }
    }
}
