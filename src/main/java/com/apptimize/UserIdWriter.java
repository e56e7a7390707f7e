/*
 * Stores a user id into a preferences editor under a key that is unmasked once, when the class is
 * initialized.
 */
package com.apptimize;

import android.content.SharedPreferences;

final class UserIdWriter implements PreferenceWriter {
    final String userId;

    UserIdWriter(String userId) {
        this.userId = userId;
    }

    @Override
    public void writeTo(SharedPreferences source, SharedPreferences.Editor dest) {
        // Only the editor is touched; the source preferences are not read and nothing is committed
        // here.
        dest.putString(KEY, userId);
    }
    private static final String KEY;

    // The key is stored XOR-masked with a repeating five-value key.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int key;
            // The mask value depends on position modulo 5, so it repeats every five characters;
            // for example, position 7 gives 7 % 5 = 2 and uses 47.
            switch (pos % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 47;
                    break;
                case 3:
                    key = 75;
                    break;
                default:
                    key = 114;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ key);
        }
        // Interning returns the canonical String instance for the unmasked text.
        return new String(chars).intern();
    }

    static {
        // Runs once during class initialization, before any writeTo call can read KEY.
        KEY = decode("");
    }
}
