/*
 * Forwards a hooked call to HookManager.invokeWithArgs with up to eight arguments, resolving the
 * method from a numeric hook id.
 */
package com.apptimize;

public class ArgsInvoker {

    public static Object invokeWithLong(Object self, long hookId, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8) {
        return HookManager.invokeWithArgs(self, IndexedHookAgent.hookedMethod(hookId), arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
    }
}
