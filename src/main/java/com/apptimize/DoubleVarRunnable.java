/*
 * Fetches one double variable for a DoubleVariableFetcher, using its name, default and options,
 * and hands the value back through a shared AtomicReference. A null fetch is recorded as an error
 * and leaves the reference untouched, so the caller keeps whatever it held before.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class DoubleVarRunnable implements Runnable {

    final DoubleVariableFetcher owner;
    /**
     * Raw-typed reference shared with the caller; run only ever stores a Double into it.
     */
    final AtomicReference returnValue;

    DoubleVarRunnable(DoubleVariableFetcher owner, AtomicReference returnValue) {
        this.owner = owner;
        this.returnValue = returnValue;
    }

    @Override public void run() {
        if ((Apptimize.config != null) && Apptimize.config.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, logTag)) {
            return;
        }

        Double result = Apptimize.fetchValue(ApptimizeVar.createDouble(owner.varName, owner.defaultValue), owner.options);

        // a null result is reported as an error
        if (result == null) {
            Apptimize.engine.getErrorReporter().recordEvent(ErrorCode.VARIABLE_FETCH_FAILED);
            return;
        }

        // Reached only with a non-null result, so the caller never reads a null written here.
        returnValue.set(result);
    }

    private static final String logTag = decode("");

    /** Reverses the XOR masking applied to the string. */
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            // Same cyclic five-key XOR as the other string tables, with this class's own keys; the
            // output is interned.
            switch (i % 5) {
                case 0:
                    key = 21;
                    break;
                case 1:
                    key = 39;
                    break;
                case 2:
                    key = 127;
                    break;
                case 3:
                    key = 67;
                    break;
                default:
                    key = 39;
                    break;
            }
            chars[i] ^= key;
            i++;
        }
        return new String(chars).intern();
    }
}
