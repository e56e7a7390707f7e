/*
 * Operand that looks up a value by key: it builds a versioned URL from the metadata's URL template
 * for its key, the user id map and the context version, and returns the context value stored under
 * that URL. A failed URL build is logged and yields null, as does an empty or missing value map.
 * Only a non-empty key is written to JSON.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

class PropertyOperand extends Operand {
    private String key;

    public PropertyOperand(String key) {
        super();
        this.key = key;
    }

    @Override
    public Object execute(EvaluationContext context) {
        // Checked first so no URL is built when there is nothing to look it up in.
        if (context.getValues() == null || context.getValues().isEmpty()) {
            return null;
        }

        try {
            final String url = Condition.buildVersionedUrl(
                (String) context.getMetadata().getUrlTemplates().get(key),
                context.getUserIdMap(),
                context.getVersion());
            // A URL with no stored value also gives null.
            return context.getValues().get(url);
        } catch (MalformedURLException e) {
            SdkLog.debug(Condition.logTag, strings[2], e);
        } catch (UnsupportedEncodingException e) {
            SdkLog.debug(Condition.logTag, strings[1], e);
        }

        return null;
    }

    @Override
    public void writeTo(JSONObject object) throws JSONException {
        if (key != null && !"".equals(key)) {
            object.put(strings[0], key);
        }
    }

    @Override
    public void reset() {
    }

    static String nameOf(PropertyOperand operand) {
        return operand.key;
    }

    private static final String[] strings = new String[] {
        decode(""),
        decode(""),
        decode("")
    };

    // Reverses the character-wise XOR applied to the stored strings
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // The mask cycles through five values by position, so the character at index 5 uses
            // the same mask as the one at index 0.
            switch (index % 5) {
                case 0:
                    mask = 90;
                    break;
                case 1:
                    mask = 14;
                    break;
                case 2:
                    mask = 34;
                    break;
                case 3:
                    mask = 6;
                    break;
                default:
                    mask = 68;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }
}
