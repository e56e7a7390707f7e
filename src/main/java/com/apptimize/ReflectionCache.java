/*
 * Hands out Key objects for reflection targets. A target is a return class name, a type, an
 * optional qualifier and an optional index. A static LruMap constructed with capacity 10000 lets
 * calls with equal arguments reuse the same Key while it stays in the map.
 */
package com.apptimize;

public class ReflectionCache {

    private static final String[] lookupStrings = {decode(""), decode("")};
    private static final LruMap<ReflectionTarget, Key> cache =
            new LruMap<ReflectionTarget, Key>(10000);

    public static Key getCached(String returnClassName, Class<?> type, Class<?> qualifier) {
        // Same lookup with a null index.
        return getCached(returnClassName, type, qualifier, null);
    }

    public static Key getCached(String returnClassName, Class<?> type, Class<?> qualifier, Integer index) {
        // The name and the type are required, and a null for either throws IllegalStateException
        // before the cache is touched. Qualifier and index may be null.
        if (returnClassName == null) {
            throw new IllegalStateException(lookupStrings[0]);
        }
        if (type == null) {
            throw new IllegalStateException(lookupStrings[1]);
        }
        ReflectionTarget key =
                new ReflectionTarget(returnClassName, type, qualifier, index);
        // The lookup depends on ReflectionTarget equality, so a repeat call with equal arguments
        // finds the Key stored by an earlier call. If the entry is no longer in the map, a new Key
        // is made and stored.
        Key cachedKey = cache.get(key);
        if (cachedKey == null) {
            // The Key gets its own ReflectionTarget instance, separate from the one used as the
            // map key.
            cachedKey = new Key(new ReflectionTarget(returnClassName, type, qualifier, index));
            cache.put(key, cachedKey);
        }
        return cachedKey;
    }

    // Unmasks a stored literal by XOR-ing each character with a five-value key
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key is chosen by i % 5, so index 5 uses the same key as index 0.
            switch (i % 5) {
                case 0:
                    key = 34;
                    break;
                case 1:
                    key = 94;
                    break;
                case 2:
                    key = 46;
                    break;
                case 3:
                    key = 63;
                    break;
                default:
                    key = 38;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
