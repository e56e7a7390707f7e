/*
 * A JSONObject built from a ConfigHolder: the constructor puts the serialized input, the name and
 * the value under three keys from a string table decoded at class load, and keeps the holder.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class ConfigHolderJson extends JSONObject {
    final ConfigHolder holder;

    ConfigHolderJson(ConfigHolder holder) throws JSONException {
        boolean enabled = Switches.enabled;
        this.holder = holder;
        put(strings[1], Input.serialize(holder.input));
        put(strings[0], holder.name);
        // In org.json, put with a null value removes the key, so a holder without a value gives no
        // value entry.
        put(strings[2], holder.value);
        // toggles the shared log flag when the switch is set
        if (enabled) {
            SdkLog.flipped = !SdkLog.flipped;
        }
    }

    /** Encoded string table, decoded at class load. */
    private static final String[] strings;

    static {
        String[] encoded = { "", "", "" };
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            strings[n] = decode(encoded[n]);
        }
    }

    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int key;
            switch (n % 5) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 54;
                    break;
                case 2:
                    key = 24;
                    break;
                case 3:
                    key = 16;
                    break;
                default:
                    key = 9;
                    break;
            }
            // Each character is XORed with the key of its position modulo 5, so position 6 uses
            // the key of position 1.
            chars[n] = (char) (chars[n] ^ key);
        }
        return new String(chars).intern();
    }

}
