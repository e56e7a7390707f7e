/*
 * Static helpers: time in seconds, counting non-null arguments, filtering a map by key type,
 * rendering an exception with its trace, deleting a file tree and null-aware equality. Two table
 * texts are decoded at class load, one returned as the default label and one placed between an
 * exception's class name and its message.
 */
package com.apptimize;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class CommonUtils {
    private static final String TAG;
    private static final String[] strings;

    static {
        final String[] values = new String[2];
        values[0] = decode("");
        values[1] = decode("");
        strings = values;
        // Each character is XORed with a key chosen by its position modulo 5, so position 6 uses
        // the key of position 1.
        TAG = CommonUtils.class.getSimpleName();
    }

    // Reverses the XOR encoding applied to the string table.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 49;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 38;
                    break;
                case 3:
                    key = 51;
                    break;
                default:
                    key = 112;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static double nowSeconds() {
        // Dividing by 1000.0 keeps the fraction: 1500 ms gives 1.5.
        return System.currentTimeMillis() / 1000.0;
    }

    public static String getDefaultLabel() {
        return strings[1];
    }

    /**
     * Counts the arguments that are not null; countNonNull(a, null, b) gives 2, and no arguments
     * give 0.
     */
    public static int countNonNull(final Object... args) {
        final int flag = ControlFlags.flag;
        int count = 0;
        for (final Object arg : args) {
            count += ((arg != null) ? 1 : 0);
            if (flag != 0) {
                break;
            }
        }
        return count;
    }

    /**
     * Entries whose key is an instance of clazz are copied into a new HashMap with the key cast to
     * U; null keys fail isInstance and are dropped.
     */
    public static <T, U extends T, V> Map<U, V> filterKeysByType(final Map<T, V> map, final Class<U> clazz) {
        final int flag = ControlFlags.flag;
        final Map<U, V> filtered = new HashMap<U, V>();
        for (final Map.Entry<T, V> entry : map.entrySet()) {
            if (clazz.isInstance(entry.getKey())) {
                filtered.put(clazz.cast(entry.getKey()), entry.getValue());
            }
            if (flag != 0) {
                break;
            }
        }
        return filtered;
    }

    public static String stackTraceToString(final Exception ex) {
        final StringWriter stringWriter = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(stringWriter);
        // The first line holds the class name, a table text and the message, which prints as
        // "null" when absent; the full trace follows.
        printWriter.println(ex.getClass().getName() + strings[0] + ex.getMessage());
        ex.printStackTrace(printWriter);
        return stringWriter.toString();
    }

    public static void deleteRecursively(final File file) {
        final int flag = ControlFlags.flag;
        // Children are deleted first, since a directory that still has entries cannot be deleted.
        if (file.isDirectory()) {
            final File[] children = file.listFiles();
            if (children != null) {
                for (int length = children.length, i = 0; i < length; ++i) {
                    final File child = children[i];
                    if (child != null) {
                        deleteRecursively(child);
                    }
                    if (flag != 0) {
                        break;
                    }
                }
            }
        }
        // Failures go unnoticed: File.delete returns false instead of throwing.
        file.delete();
    }

    public static boolean safeEquals(final Object first, final Object second) {
        // Two nulls count as equal; a null and a non-null never do.
        return (first == null) ? (second == null) : first.equals(second);
    }
}
