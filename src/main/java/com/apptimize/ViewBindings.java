/*
 * Registers one numeric binding for LinearLayout with a registry. Its value source is a
 * LayoutTypeSource wrapped in a NumberType, and its name is a string decoded once when the class
 * loads.
 */
package com.apptimize;

import android.widget.LinearLayout;

public class ViewBindings {
    static final String TAG = ViewBindings.class.getSimpleName();
    private static final String bindingName;

    public static void register(final BindingRegistry registry) {
        // Each call builds a fresh binding, using the LinearLayout class to create its binder
        // reflectively.
        registry.addBinding(ViewBinding.create(ViewBindings.bindingName, NumberType.of(new LayoutTypeSource()), LinearLayout.class));
    }

    static {
        // Set in the static initializer, so the name is ready before register can run.
        bindingName = decode("");
    }

    // Reverses the XOR obfuscation applied to the string constant
    private static String decode(final String encoded) {
        // Same XOR-by-index-mod-5 scheme as in ViewBinding, but with its own masks: indexes 0 and
        // 5 use 21, and index 4 uses 50.
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            final int mask;
            switch (i % 5) {
                case 0:
                    mask = 21;
                    break;
                case 1:
                    mask = 106;
                    break;
                case 2:
                    mask = 88;
                    break;
                case 3:
                    mask = 31;
                    break;
                default:
                    mask = 50;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
