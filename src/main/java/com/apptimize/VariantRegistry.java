/*
 * Keeps a process-wide registry of ApptimizeVar instances grouped by key, where each key maps to a
 * list of variables that differ by qualifier. register returns an already-registered variable with
 * a matching qualifier, two null qualifiers counting as a match, and otherwise appends the new
 * one. Both methods synchronize on the class.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VariantRegistry {

    private static final String TAG;

    private static final Map<String, List<ApptimizeVar<?>>> REGISTRY;

    private static final String LOG_PREFIX;

    static {
        // XOR-decodes the obfuscated log message prefix
        char[] charArray = "".toCharArray();
        for (int position = 0; position < charArray.length; position++) {
            charArray[position] = (char) (charArray[position] ^ "@\u0015F\r$".charAt(position % 5));
        }
        LOG_PREFIX = new String(charArray).intern();
        TAG = VariantRegistry.class.getSimpleName();
        REGISTRY = new HashMap<>();
    }

    public static synchronized <T> ApptimizeVar<T> register(ApptimizeVar<T> apptimizeVar) {
        int flag = ControlFlag.value;
        String key = VariableAccess.getKey(apptimizeVar);
        check:
        {
            // A repeated key is logged and its list kept, but if ControlFlag.value is nonzero the
            // block falls through and replaces the list with an empty one.
            if (REGISTRY.containsKey(key)) {
                SdkLog.info(TAG, LOG_PREFIX + ConfigItem.reorderName(key));
                if (flag == 0) {
                    break check;
                }
            }
            REGISTRY.put(key, new ArrayList<>());
        }
        // Example: registering key k with qualifier q a second time returns the first instance,
        // and the list still holds one entry.
        for (ApptimizeVar existing : REGISTRY.get(key)) {
            if (VariableAccess.getQualifier(apptimizeVar) == null) {
                if (VariableAccess.getQualifier(existing) == null) {
                    return existing;
                }
            } else if (VariableAccess.getQualifier(apptimizeVar).equals(VariableAccess.getQualifier(existing))) {
                return existing;
            }
            if (flag != 0) {
                break;
            }
        }
        REGISTRY.get(key).add(apptimizeVar);
        return apptimizeVar;
    }

    public static synchronized Map<String, List<ApptimizeVar<?>>> getRegistry() {
        // Returns the registry map itself, so callers see later registrations.
        return REGISTRY;
    }
}
