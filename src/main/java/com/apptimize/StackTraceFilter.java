/*
 * Post-processes a reflectively obtained result that should be a stack trace, dropping certain
 * native frames and returning a new array. Null passes through; any other type is logged at debug
 * level and returned as is.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

class StackTraceFilter implements ResultReplacer {

    private static final String[] strings = { decode(""), decode(""), decode("") };

    @Override
    public Object replace(Method method, Object receiver, Object toFilter) {
        if (toFilter == null) {
            return toFilter;
        }

        if (!(toFilter instanceof StackTraceElement[])) {
            SdkLog.debug(Startup.tag, strings[2] + toFilter.getClass().getName());
            return toFilter;
        }

        // Copied into an ArrayList because the list from Arrays.asList cannot remove elements; the
        // caller's array is left unchanged.
        List<StackTraceElement> elements = new ArrayList<StackTraceElement>(Arrays.asList((StackTraceElement[]) toFilter));

        // lastElem is the previous kept frame and does not advance past a removed one, so a run of
        // matching native frames after one kept frame is removed whole; the first frame is always
        // kept.
        StackTraceElement lastElem = null;
        for (Iterator<StackTraceElement> iter = elements.iterator(); iter.hasNext(); ) {
            StackTraceElement elem = iter.next();
            if (lastElem == null) {
                lastElem = elem;
                continue;
            }

            // a native frame directly below a non-native frame of the same method
            if (!lastElem.isNativeMethod() && elem.isNativeMethod() && lastElem.getClassName().equals(elem.getClassName()) && lastElem.getMethodName().equals(elem.getMethodName())) {
                iter.remove();
                continue;
            }

            // A native frame following a frame whose class name starts with strings[1] is dropped
            // unless its own class name starts with strings[0].
            if (lastElem.getClassName().startsWith(strings[1]) && elem.isNativeMethod() && !elem.getClassName().startsWith(strings[0])) {
                iter.remove();
                continue;
            }

            lastElem = elem;
        }

        // An empty array comes back empty, as the loop body never runs.
        return elements.toArray(new StackTraceElement[elements.size()]);
    }

    StackTraceFilter() {
    }

    /** Reverses the XOR masking applied to the string table. */
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 69;
                    break;
                case 1:
                    key = 20;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 22;
                    break;
            }
            chars[i] ^= key;
            i++;
        }
        return new String(chars).intern();
    }
}
