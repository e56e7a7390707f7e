/*
 * Registers one view binding for a boolean property of AbsListView, read and written by reflection
 * under a name from the masked string table, with values passed through unchanged as Boolean.
 */
package com.apptimize;

import android.widget.AbsListView;

public class AbsListViewHookRegistrar {
    /**
     * Entries are unmasked once at class load; index 1 names the binding and index 0 is the name
     * handed to the reflective binder.
     */
    private static final String[] strings = { decode(""), decode("") };

    public static void register(BindingRegistry registry) {
        registry.addBinding(ViewBinding.create(strings[1],
                BooleanType.VIEW_PROPERTY,
                IdentityConverters.forType(Boolean.class),
                ReflectiveBinder.createBinder(AbsListView.class, boolean.class, strings[0])));
    }

    /** Reverses the XOR masking applied to the string table. */
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles with period five over character position, so index 7 uses the case 2
            // key; XOR undoes itself, so the same pass masks and unmasks.
            switch (i % 5) {
                case 0:
                    key = 60;
                    break;
                case 1:
                    key = 56;
                    break;
                case 2:
                    key = 51;
                    break;
                case 3:
                    key = 78;
                    break;
                default:
                    key = 38;
                    break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }
}
