/*
 * Checks an attribute update before passing it on. A null attribute name is logged as a warning
 * and the update is dropped. Otherwise the task posts an AttributeApplyTask wrapping itself to the
 * Dispatcher, and that task reads the name and value from these fields.
 */
package com.apptimize;

import android.util.Log;

final class AttributeUpdateTask implements Runnable {
    private static final String warningText = decode("");

    final String attributeName;
    final Object value;

    AttributeUpdateTask(String attributeName, Object value) {
        this.attributeName = attributeName;
        this.value = value;
    }

    @Override
    public void run() {
        // This guard is the only check here, so any AttributeApplyTask posted from this task has a
        // non-null attributeName.
        if (attributeName == null) {
            Log.w(Apptimize.TAG, warningText);
            return;
        }
        Dispatcher.post(new AttributeApplyTask(this));
    }

    // Unmasks a stored literal by XOR-ing each character with a five-value key
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key is chosen by i % 5, so it repeats every five characters: index 7 uses the
            // same key as index 2.
            switch (i % 5) {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 58;
                    break;
                case 2:
                    key = 110;
                    break;
                case 3:
                    key = 89;
                    break;
                default:
                    key = 31;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }
}
