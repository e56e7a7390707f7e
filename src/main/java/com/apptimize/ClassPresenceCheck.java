/*
 * Checks at construction whether a class named by a stored lookup string can be loaded. On success
 * it logs a debug line, and on failure it records a MISSING_CLASS event through the environment's
 * error reporter. It also offers a static test of a view against another stored class name.
 */
package com.apptimize;

import android.view.View;

public class ClassPresenceCheck {

    /**
     * Index 0 is the debug message, index 1 is the class name loaded by verifyClassPresent, and
     * index 2 is the name that hasViewFlag matches views against.
     */
    private static final String[] lookups = new String[] {
            decode(""),
            decode(""),
            decode("") };
    private static final String tag = ClassPresenceCheck.class.getSimpleName();

    /**
     * The one-argument Class.forName also initializes the class when it finds it.
     */
    private static void verifyClassPresent(Environment environment) {
        try {
            Class.forName(lookups[1]);
            SdkLog.debug(tag, lookups[0]);
        } catch (ClassNotFoundException e) {
            environment.getErrorReporter().recordEvent(ErrorCode.MISSING_CLASS);
        }
    }

    public ClassPresenceCheck(Environment environment) {
        verifyClassPresent(environment);
    }

    public static boolean hasViewFlag(View view) {
        return ClassNames.matches(view, lookups[2]);
    }

    /** Decodes a string stored XOR-ed with a five-step key. */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 84;
                    break;
                case 1:
                    key = 104;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 20;
                    break;
                default:
                    key = 74;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
