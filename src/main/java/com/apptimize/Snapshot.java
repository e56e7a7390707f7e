package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Snapshot {

    private static final String TAG;

    private static final String[] STRINGS;

    private final Map<Long, TestEntry> variantsById;

    private final List<TestEntry> variantList;

    private final long timestamp;

    // XOR-decodes the obfuscated string table
    private static String[] decodeStrings() {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] charArray = encoded[index].toCharArray();
            for (int position = 0; position < charArray.length; position++) {
                charArray[position] = (char) (charArray[position] ^ "\u000e=\u0002Bl".charAt(position % 5));
            }
            decoded[index] = new String(charArray).intern();
        }
        return decoded;
    }

    static {
        STRINGS = decodeStrings();
        TAG = Snapshot.class.getSimpleName();
    }

    Snapshot() {
        this.variantsById = Collections.unmodifiableMap(new HashMap());
        this.variantList = Collections.unmodifiableList(new ArrayList());
        this.timestamp = 1L;
    }

    Snapshot(Map<Long, TestEntry> variantsById, List<TestEntry> variantList, long timestamp) {
        if (variantsById == null || variantList == null) {
            throw new NullPointerException();
        }
        this.variantsById = Collections.unmodifiableMap(new HashMap(variantsById));
        this.variantList = Collections.unmodifiableList(new ArrayList(variantList));
        this.timestamp = timestamp;
    }

    public static Snapshot fromJson(JSONObject json, Environment environment) throws JSONException {
        Map<Long, TestEntry> variants = parseVariants(json, environment);
        List<TestEntry> variantList = parseVariantList(json, environment);
        final long timestamp = json.getLong(STRINGS[11]);
        applyOverrides(json, variants);
        return new Snapshot(variants, variantList, timestamp);
    }

    private static Map<Long, TestEntry> parseVariants(JSONObject json, Environment environment) throws JSONException {
        int flag = ControlFlag.value;
        HashMap<Long, TestEntry> variants = new HashMap<>();
        if (!json.has(STRINGS[0])) {
            return variants;
        }
        JSONObject variantsJson = json.getJSONObject(STRINGS[2]);
        Iterator<String> keys = variantsJson.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Long id;
            try {
                id = Long.parseLong(key);
            } catch (NumberFormatException unused) {
                throw new JSONException(STRINGS[3] + key);
            }
            TestEntry entry = TestEntry.fromJson(variantsJson.getJSONObject(key), environment);
            if (!id.equals(entry.info.getId())) {
                throw new JSONException(STRINGS[1]);
            }
            variants.put(Long.parseLong(key), entry);
            if (flag != 0) {
                break;
            }
        }
        return variants;
    }

    private static List<TestEntry> parseVariantList(JSONObject json, Environment environment) throws JSONException {
        int flag = ControlFlag.value;
        ArrayList<TestEntry> variantList = new ArrayList<>();
        JSONArray variantsJson = json.getJSONArray(STRINGS[8]);
        int i = 0;
        while (i < variantsJson.length()) {
            TestEntry parsed = null;
            try {
                parsed = TestEntry.fromJson(variantsJson.getJSONObject(i), environment);
            } catch (JSONException unused) {
                SdkLog.warn(TAG, STRINGS[7]);
            }
            TestEntry entry = parsed == null ? EntryConverter.toTestEntry(KeyedConfig.fromJson(variantsJson.getJSONObject(i))) : parsed;
            if (entry != null) {
                variantList.add(entry);
            }
            i++;
            if (flag != 0) {
                break;
            }
        }
        return variantList;
    }

    private static void applyOverrides(JSONObject json, Map<Long, TestEntry> variants) throws JSONException {
        int flag = ControlFlag.value;
        JSONObject overrides = json.optJSONObject(STRINGS[10]);
        if (overrides == null) {
            return;
        }
        Iterator<String> keys = overrides.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            KeyedConfig config = KeyedConfig.fromJson(overrides.getJSONObject(key));
            if (!key.equals(config.key)) {
                throw new JSONException(STRINGS[9]);
            }
            EntryConverter.mergeInto(config, variants);
            if (flag != 0) {
                break;
            }
        }
    }

    public synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(STRINGS[4], variantsToJson());
        json.put(STRINGS[6], variantListToJson());
        json.put(STRINGS[5], this.timestamp);
        return json;
    }

    private synchronized JSONObject variantsToJson() throws JSONException {
        int flag = ControlFlag.value;
        JSONObject json = new JSONObject();
        for (Map.Entry<Long, TestEntry> entry : this.variantsById.entrySet()) {
            json.put(String.valueOf(entry.getKey()), entry.getValue().toJson());
            if (flag != 0) {
                break;
            }
        }
        return json;
    }

    private synchronized JSONArray variantListToJson() throws JSONException {
        int flag = ControlFlag.value;
        JSONArray json = new JSONArray();
        for (TestEntry entry : this.variantList) {
            json.put(entry.toJson());
            if (flag != 0) {
                break;
            }
        }
        return json;
    }

    public Map<Long, TestEntry> getVariantsById() {
        return this.variantsById;
    }

    public List<TestEntry> getVariantList() {
        return this.variantList;
    }

    public long getTimestamp() {
        return this.timestamp;
    }
}
