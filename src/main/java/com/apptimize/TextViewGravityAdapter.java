/*
 * Exposes the horizontal part of a TextView's gravity as an Integer view property. It provides a
 * reflective setter lookup, a masked read and a masked write through applyGravity.
 */
package com.apptimize;

import android.view.Gravity;
import android.widget.TextView;

import java.lang.reflect.Method;

class TextViewGravityAdapter extends ViewPropertyAdapter<TextView, Integer> {

    private static final String methodName = decode("");

    TextViewGravityAdapter() {}

    @Override
    public Class<TextView> getViewClass() {
        return TextView.class;
    }

    @Override
    public Method getMethod() throws NoSuchMethodException {
        // Looks up a public method that takes one int, using the name in methodName; throws
        // NoSuchMethodException if TextView has none.
        return TextView.class.getMethod(methodName, int.class);
    }

    @Override
    public void setValue(TextView view, Integer gravity) {
        // gravity must not be null, because unboxing null throws NullPointerException. The
        // horizontal mask is passed to applyGravity along with the value.
        applyGravity(view, gravity.intValue(), Gravity.HORIZONTAL_GRAVITY_MASK);
    }

    @Override
    public Integer getValue(TextView view) {
        // Vertical bits are masked off, so CENTER (0x11) reads as 0x11 & 0x07 = 0x01, which is
        // CENTER_HORIZONTAL.
        return view.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    // Strings are stored XOR-encoded with a five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 52;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 83;
                    break;
                default:
                    key = 2;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

}
