/*
 * Holds an immutable, named and categorized list of Input entries that is read from and written to
 * JSON. fromJson reads the entry array, name and category under keys taken from STRINGS and wraps
 * the list unmodifiably; toJson delegates to NamedEntriesJson.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NamedEntries {

    /**
     * Built once at class load; fromJson uses index 1 for the entries key, 2 for the name key and
     * 0 for the category key.
     */
    private static final String[] STRINGS = decodeStrings();
    public final String category;
    public final List<Input> entries;
    public final String name;

    // XOR-decodes the obfuscated string table
    private static String[] decodeStrings() {
        String[] encoded = {"", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] charArray = encoded[index].toCharArray();
            for (int position = 0; position < charArray.length; position++) {
                // Each character is XORed with the key character at position modulo 5, so the
                // five-character key repeats along the string.
                charArray[position] = (char) (charArray[position] ^ "JVc\br".charAt(position % 5));
            }
            decoded[index] = new String(charArray).intern();
        }
        return decoded;
    }

    private NamedEntries(List<Input> entries, String name, String category) {
        this.entries = Collections.unmodifiableList(entries);
        this.name = name;
        this.category = category;
    }

    public static NamedEntries fromJson(JSONObject json) throws JSONException {
        // Throws JSONException if any of the three keys is absent, because getJSONArray and
        // getString require them.
        return new NamedEntries(Input.listFromJson(json.getJSONArray(STRINGS[1])), json.getString(STRINGS[2]), json.getString(STRINGS[0]));
    }

    public JSONObject toJson() throws JSONException {
        return new NamedEntriesJson(this);
    }
}
