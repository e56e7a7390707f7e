/*
 * Builds a JSONObject from a SessionState when constructed, holding the clock's current wall time,
 * the session id and the environment. Its keys are decoded once at class load, and the
 * SessionState stays referenced in a field.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class StateJson extends JSONObject {

    final SessionState sessionState;

    private static final String[] keys = {
            decode(""), decode(""), decode("")
    };

    /**
     * Same XOR scheme as elsewhere: each character is XORed with one of five keys chosen by its
     * index mod 5, and the result is interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 3;
                    break;
                case 1:
                    key = 68;
                    break;
                case 2:
                    key = 124;
                    break;
                case 3:
                    key = 121;
                    break;
                default:
                    key = 53;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    StateJson(SessionState sessionState) throws JSONException {
        this.sessionState = sessionState;
        // org.json's put with a null value removes the key, so a null session id or environment
        // leaves that entry out.
        put(keys[2], sessionState.clock.wallTimeMillis());
        put(keys[0], sessionState.sessionId);
        put(keys[1], sessionState.environment);
    }

}
