/*
 * Captures a reflected method, its target, a result and the call arguments. Its invoke logs the
 * method through ReflectionLog and returns whatever HookManager.dispatch produces for these four
 * values. The tag used for logging is computed once, when the class loads.
 */
package com.apptimize;

import java.lang.reflect.Method;

final class InvocationTask implements Invocation {
    final Method method;
    final Object target;
    final Object result;
    final Object[] args;

    /**
     * Computed once at class load by passing the literal through decode.
     */
    private static final String TAG = decode("");

    /**
     * XORs each character with one of five keys, chosen by the character's index mod 5, so index 7
     * uses the case 2 key and index 5 wraps back to the first. The result is interned, so equal
     * outputs share one String instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 3;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 126;
                    break;
                default:
                    key = 53;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    InvocationTask(Method method, Object target, Object result, Object[] args) {
        this.method = method;
        this.target = target;
        this.result = result;
        this.args = args;
    }

    @Override
    public Object invoke() {
        ReflectionLog.log(TAG, method);
        return HookManager.dispatch(target, method, result, args);
    }
}
