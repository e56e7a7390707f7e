/*
 * Static front for MethodInvoker.invoke that forwards a target, a Method and exactly eight
 * argument slots unchanged.
 */
package com.apptimize;

import java.lang.reflect.Method;

public class ReflectInvoker {
    public static Object invoke(Object target, Method method, Object p1,
            Object p2, Object p3, Object p4, Object p5, Object p6,
            Object p7, Object p8) {
        return MethodInvoker.invoke(target, method, p1, p2, p3, p4, p5, p6, p7, p8);
    }
}
