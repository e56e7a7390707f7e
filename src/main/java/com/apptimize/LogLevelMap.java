/*
 * Maps each LogLevel ordinal to a fixed rank from 1 for VERBOSE to 5 for ERROR, and any unlisted
 * constant keeps 0. For example, logLevelOrdinals[LogLevel.INFO.ordinal()] is 3.
 */
package com.apptimize;

class LogLevelMap {
    static final int[] logLevelOrdinals = new int[ApptimizeOptions.LogLevel.values().length];

    static {
        // Each constant is guarded on its own, so a NoSuchFieldError for one leaves only that slot
        // at 0 and the rest are still filled.
        try {
            logLevelOrdinals[ApptimizeOptions.LogLevel.VERBOSE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            logLevelOrdinals[ApptimizeOptions.LogLevel.DEBUG.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            logLevelOrdinals[ApptimizeOptions.LogLevel.INFO.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            logLevelOrdinals[ApptimizeOptions.LogLevel.WARNING.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            logLevelOrdinals[ApptimizeOptions.LogLevel.ERROR.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
    }
}
