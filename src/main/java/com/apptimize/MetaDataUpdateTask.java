/*
 * Optionally blocks the running thread until the shared Apptimize metadata latch opens or a
 * timeout passes, then logs whether the metadata request finished in time. The thread waits only
 * when the options ask for it and give a timeout. After waiting, the latch count is read again to
 * tell completion apart from timeout. The log text comes from a table built once in the static
 * initializer.
 */
package com.apptimize;

import java.util.concurrent.TimeUnit;

class MetaDataUpdateTask implements Runnable {

    final CallbackRunnable callbackRunnable;

    MetaDataUpdateTask(final CallbackRunnable callbackRunnable) {
        this.callbackRunnable = callbackRunnable;
    }

    @Override
    public void run() {
        if (callbackRunnable.options.shouldWaitForMetaData()) {
            try {
                // A null timeout means no wait at all, and only the message at the else branch is
                // logged.
                Long timeoutMs = callbackRunnable.options.getUpdateMetaDataTimeout();
                if (timeoutMs != null) {
                    // Timeouts outside (0, 5000] ms are clamped to 5000 ms.
                    if (timeoutMs <= 0 || timeoutMs > 5000L) {
                        // The rejected value is logged before it is replaced; for example, 0 or
                        // 7000 become 5000, while 3000 is kept.
                        SdkLog.warn(Apptimize.TAG, logMessages[5] + timeoutMs + logMessages[7] + 5000L + "");
                        timeoutMs = 5000L;
                    }
                    SdkLog.verbose(Apptimize.TAG, logMessages[1] + timeoutMs + logMessages[3] + System.currentTimeMillis());
                    // The boolean that await returns is ignored, so the count check below is what
                    // tells whether the latch opened.
                    Apptimize.metaDataLatch.await(timeoutMs, TimeUnit.MILLISECONDS);
                    SdkLog.verbose(Apptimize.TAG, logMessages[6] + System.currentTimeMillis());
                } else {
                    SdkLog.verbose(Apptimize.TAG, logMessages[2]);
                }
            } catch (InterruptedException e) {
                // Catching the exception clears the thread's interrupt flag, so it is set again
                // here for code further up the stack.
                Thread.currentThread().interrupt();
                SdkLog.error(Apptimize.TAG, logMessages[0], e);
            }

            // If our latch is still reporting greater than 0,
            // the request didn't finish in time, time to cut bait.
            if (Apptimize.metaDataLatch.getCount() > 0) {
                SdkLog.info(Apptimize.TAG, callbackRunnable.reason.getMessage());
            }
        } else {
            // Without waiting, the task never blocks: a null timeout ends it silently, and
            // otherwise it only reports a latch that is still open.
            if (callbackRunnable.options.getUpdateMetaDataTimeout() == null) {
                return;
            }

            // If our latch is still reporting greater than 0,
            // the request didn't finish in time.
            if (Apptimize.metaDataLatch.getCount() > 0) {
                SdkLog.debug(Apptimize.TAG, logMessages[4]);
            }
        }
    }

    private static final String[] logMessages;

    // Decodes the XOR-encoded string table.
    static {
        final String[] encoded = { "", "", "", "", "", "", "", "" };
        final String[] decoded = new String[8];
        for (int index = 0; index < encoded.length; index++) {
            final char[] charArray = encoded[index].toCharArray();
            int position = 0;
            while (position < charArray.length) {
                int key;
                // The key cycles every five characters based on the position modulo 5; for
                // example, position 7 gives 7 % 5 = 2 and key 84.
                switch (position % 5) {
                    case 0: {
                        key = 71;
                        break;
                    }
                    case 1: {
                        key = 73;
                        break;
                    }
                    case 2: {
                        key = 84;
                        break;
                    }
                    case 3: {
                        key = 85;
                        break;
                    }
                    default: {
                        key = 2;
                        break;
                    }
                }
                charArray[position] = (char)(charArray[position] ^ key);
                ++position;
            }
            // The strings are interned and the finished table is published to the static field
            // only after every entry is decoded.
            decoded[index] = new String(charArray).intern();
        }
        logMessages = decoded;
    }
}
