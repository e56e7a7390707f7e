/*
 * Runnable that records an EventTrackCall's name and value through Apptimize.core, unless one of
 * three early checks stops it.
 */
package com.apptimize;

class LogEventTask implements Runnable {
    final EventTrackCall owner;

    private final static String[] messages = new String[] {
            "".intern(),
            "".intern(),
            "".intern()
    };

    LogEventTask(EventTrackCall owner) {
        this.owner = owner;
    }

    @Override
    public void run () {
        // When config's verbose log call returns true, the event is not tracked.
        if (Apptimize.config != null && Apptimize.config.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, messages[1])) {
            return;
        }
        // Without a core there is nothing to record to, so it logs and stops; a null event name is
        // rejected the same way before trackValue.
        if (Apptimize.core == null) {
            SdkLog.info(Apptimize.TAG, messages[2]);
            return;
        }
        if (owner.eventName == null) {
            SdkLog.info(Apptimize.TAG, messages[0]);
            return;
        }

        Apptimize.core.trackValue(owner.eventName, owner.value);
    }
}
