package com.apptimize;

import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.util.Base64;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class HookManager {
    private static volatile boolean initialized;
    private static boolean enabled;
    private static boolean paused;
    private static boolean dispatchEnabled;
    private static boolean allowed;
    private static volatile boolean skipViews;
    private static final ReentrancyCounter dispatchDepth;
    private static Map<Method, CopyOnWriteArrayList<Listener>> hooksByMethod;
    private static Map<Method, ResultReplacer> methodHandlers;

    private static boolean setupDone;
    private static boolean flagI;

    private static final String[] encodedStrings;

    private static boolean packagedApp;
    /**
     * Class implementing the native helper methods.
     */
    private static Class<?> loadedClass;
    private static HookAgent delegate;
    private static boolean loaded;
    private static boolean loadSucceeded;
    static boolean initializedAccordingToAndroidVersion;
    static boolean initializedWithAgentSuccessfully;

    private static boolean checked;
    private static boolean started;
    private static boolean suspended;
    private static boolean forced;
    static boolean calendarHookOk;
    static boolean calendarHookActive;
    static boolean nativeReady;

    static {
        // One table for all the hook manager's texts; every entry is empty here.
        encodedStrings = new String[120];
        Arrays.fill(encodedStrings, "");
        dispatchDepth = new ReentrancyCounter();
        hooksByMethod = new HashMap<>();
        methodHandlers = new HashMap<>();
    }

    public static synchronized void pause() {
        // Among the checks here, only canDispatch reads this flag; isReady and canRun ignore
        // pausing.
        paused = true;
    }

    public static synchronized void resume() {
        paused = false;
    }

    public static void setEnabled(boolean newValue) {
        dispatchEnabled = newValue;
        if (dispatchEnabled == false) {
            SdkLog.debug(encodedStrings[29], encodedStrings[28]);
        }
    }

    public static void setAllowed(boolean newValue) {
        allowed = newValue;
        if (allowed == false) {
            SdkLog.debug(encodedStrings[27], encodedStrings[26]);
        }
    }

    // While paused, dispatch depends on the allowed flag instead of dispatchEnabled.
    public static synchronized boolean canDispatch() {
        // Nothing dispatches before initialization, whatever the other flags hold.
        return initialized && (paused ? allowed : dispatchEnabled);
    }

    public static synchronized boolean isReady() {
        // Unlike canDispatch, this ignores pausing.
        return initialized && dispatchEnabled;
    }

    public static synchronized boolean canRun() {
        // Either flag alone is enough here, even before initialization.
        return dispatchEnabled || allowed;
    }

    public static boolean isSampling() {
        // Reads enabled, which setEnabled does not touch; setEnabled writes dispatchEnabled.
        return enabled;
    }

    public static void start() {
        skipViews = true;
    }

    public static void stop() {
        skipViews = false;
    }

    public static boolean hasPending() {
        return dispatchDepth.getDepth() > 0;
    }

    private static boolean falseValue() {
        return false;
    }

    private static boolean loadModule(Context context, Environment environment) {
        try {
            // Only the first call does the work; later calls report its result.
            if (loaded) {
                return loadSucceeded;
            }
            // The flag is set before any check, so every early return below is final:
            // loadSucceeded stays false and later calls return false without retrying.
            loaded = true;

            // The unsupported-device check is only consulted on Lollipop or later.
            if (isLollipopOrLater() && isUnsupportedDevice(environment)) {
                return false;
            }

            if (isXiaomi()) {
                environment.getErrorReporter().logMessage(encodedStrings[53], encodedStrings[48], Build.BRAND + encodedStrings[49] + Build.MODEL);
                return false;
            }

            List<String> candidates = new ArrayList<>();
            // The previous thread policy is kept so the outer finally can restore it on every exit
            // path, including the early returns.
            StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();

            try {
                if (isLollipopOrLater()) {
                    loadedClass = loadClassFromDex(context, encodedStrings[80], encodedStrings[61]);
                    if (loadedClass == null) {
                        return false;
                    }

                    // The delegate is assigned before any candidate is tried, so it stays set even
                    // when every candidate fails.
                    IndexedHookAgent indexedAgent = new IndexedHookAgent(loadedClass, environment);
                    delegate = indexedAgent;

                    String candidate;
                    // On x86 an x86-specific candidate is queued first and the second candidate is
                    // queued after it, so the loop tries it only as a fallback.
                    if (AppEnvironment.isSupportedAbi() || AppEnvironment.isSecondaryAbi()) {
                        if (AppEnvironment.isSecondaryAbi()) {
                            // Compatibility takes precedence over the Marshmallow and Nougat
                            // checks in choosing a candidate.
                            if (indexedAgent.isCompatible()) {
                                candidate = encodedStrings[47];
                            } else if (isMarshmallow()) {
                                candidate = encodedStrings[64];
                            } else if (isNougatMr()) {
                                candidate = encodedStrings[72];
                            } else {
                                candidate = encodedStrings[59];
                            }

                            // An empty entry means no candidate for this combination, so it is
                            // skipped rather than written out.
                            if (candidate.length() > 0) {
                                candidates.add(candidate);
                            }
                        }

                        if (indexedAgent.isCompatible()) {
                            candidate = encodedStrings[45];
                        } else if (isMarshmallow()) {
                            candidate = encodedStrings[83];
                        } else if (isNougatMr()) {
                            candidate = encodedStrings[52];
                        } else {
                            candidate = encodedStrings[44];
                        }

                        if (candidate.length() > 0) {
                            candidates.add(candidate);
                        }
                    } else if (AppEnvironment.hasAbiSuffix() || AppEnvironment.isBaseAbi()) {
                        // This mirrors the x86 case: the default-ABI candidate goes first and the
                        // one below serves as a fallback.
                        if (AppEnvironment.isBaseAbi()) {
                            if (indexedAgent.isCompatible()) {
                                candidate = encodedStrings[69];
                            } else if (isMarshmallow()) {
                                candidate = encodedStrings[67];
                            } else if (isNougatMr()) {
                                candidate = encodedStrings[77];
                            } else {
                                candidate = encodedStrings[60];
                            }

                            if (candidate.length() > 0) {
                                candidates.add(candidate);
                            }
                        }

                        if (indexedAgent.isCompatible()) {
                            candidate = encodedStrings[81];
                        } else if (isMarshmallow()) {
                            candidate = encodedStrings[73];
                        } else if (isNougatMr()) {
                            candidate = encodedStrings[63];
                        } else {
                            candidate = encodedStrings[71];
                        }

                        if (candidate.length() > 0) {
                            candidates.add(candidate);
                        }
                    } else {
                        environment.getErrorReporter().logMessage(encodedStrings[84], encodedStrings[85], AppEnvironment.getCpuAbi());
                        return false;
                    }
                } else {
                    // Before Lollipop a separate class and the legacy registry are used, with
                    // exactly one candidate per ABI.
                    loadedClass = loadClassFromDex(context, encodedStrings[58], encodedStrings[51]);
                    if (loadedClass == null) {
                        return false;
                    }

                    delegate = new LegacyHookAgent(loadedClass, environment);

                    if (AppEnvironment.isSupportedAbi()) {
                        candidates.add(encodedStrings[62]);
                    } else if (AppEnvironment.hasAbiSuffix()) {
                        candidates.add(encodedStrings[79]);
                    } else {
                        environment.getErrorReporter().logMessage(encodedStrings[46], encodedStrings[76], AppEnvironment.getCpuAbi());
                        return false;
                    }
                }

                // This is reached only when every selected entry was empty.
                if (candidates.isEmpty()) {
                    environment.getErrorReporter().logMessage(encodedStrings[66], encodedStrings[68], AppEnvironment.getCpuAbi());
                    return false;
                }

                File file = new File(context.getFilesDir().getPath(), encodedStrings[65]);

                try {
                    // Try each candidate in turn; only the failure of the last one is reported.
                    for (int i = 0; i < candidates.size(); ++i) {
                        // Each attempt truncates and rewrites the same file, so a failed
                        // candidate's bytes never remain for the next attempt.
                        OutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
                        try {
                            stream.write(Base64.decode(candidates.get(i), Base64.DEFAULT));
                        } finally {
                            stream.close();
                        }
                        // Preparation is repeated before each invocation, once per candidate.
                        LoaderSetup.prepare(environment);

                        try {
                            loadedClass.getMethod(encodedStrings[75], String.class)
                                    .invoke(null, file.getAbsolutePath());
                            loadSucceeded = true;
                            return true;
                        } catch (InvocationTargetException e) {
                            // A failure on an earlier candidate is swallowed so the next one is
                            // tried. The last failure goes to the handler below.
                            if (i == candidates.size() - 1) {
                                throw e;
                            }
                        }
                    }

                    return false;
                } catch (IOException e) {
                    environment.getErrorReporter().logMessage(encodedStrings[56], encodedStrings[57] + e.getClass().getName() + encodedStrings[55], CommonUtils.stackTraceToString(e));
                    return false;
                } catch (NoSuchMethodException e) {
                    environment.getErrorReporter().logMessage(encodedStrings[82], encodedStrings[74], CommonUtils.stackTraceToString(e));
                    return false;
                } catch (IllegalAccessException e) {
                    environment.getErrorReporter().logMessage(encodedStrings[70], encodedStrings[54], CommonUtils.stackTraceToString(e));
                    return false;
                } catch (InvocationTargetException e) {
                    environment.getErrorReporter().logMessage(encodedStrings[50], encodedStrings[78], CommonUtils.stackTraceToString(e));
                    return false;
                } finally {
                    // The file is removed after every attempt, whether it succeeds or fails, so it
                    // never outlives this call.
                    file.delete();
                }
            } finally {
                StrictMode.setThreadPolicy(policy);
            }
        } catch (Throwable undeclared) {
            // Writing this as a throw means the method needs no return after it.
            throw rethrowUnchecked(undeclared);
        }
    }

    /**
     * Initialize Apptimize hooks.
     *
     * @param environment Supporting objects
     * @param context     Application context
     */
    public static synchronized boolean initialize(final Context context, final Environment environment,
            boolean swizzleDisplaySurface) {
        if (isLollipopOrLater() && DebugSettings.disableOnLollipop) {
            return false;
        }

        // Preload classes before hooking.
        preloadClasses();


        if (!loadModule(context, environment)) {
            // Reached when the module fails to load, so delegate is never used on this path.
            SdkLog.warn(encodedStrings[109],
                    encodedStrings[113]);
            return false;
        }

        boolean delegateFullyFunctional = delegate.prepare(swizzleDisplaySurface);
        if (!delegateFullyFunctional) {
            SdkLog.warn(encodedStrings[108],
                    encodedStrings[111]);
            return false;
        }

        if (!hookCalendar()) {
            SdkLog.warn(encodedStrings[114],
                    encodedStrings[112]);
            return false;
        }

        if (!delegate.canProceedSafely()) {
            SdkLog.warn(encodedStrings[110],
                    encodedStrings[107]);
            return false;
        }

        // mark initialized only when everything proved to be working as expected
        Startup.onHooksReady();
        // Set only after every step above returned true. Any early return leaves it false, and
        // Startup.onHooksReady runs before the flag is set.
        initialized = true;
        return true;
    }

    /**
     * Preload classes identified as problematic.
     */
    private static void preloadClasses() {
        // One try covers every preload, so the first failure silently skips all the ones after it.
        try {
            Class.forName(encodedStrings[12]);
            Class.forName(encodedStrings[13]);
            Class.forName(encodedStrings[5]);
            Class.forName(encodedStrings[22]);
            Class.forName(encodedStrings[21]);
            Class.forName(encodedStrings[23]);
            Class.forName(encodedStrings[6]);
            Class.forName(encodedStrings[15]);
            Class.forName(encodedStrings[16]);
            Class.forName(encodedStrings[19]);
            Class.forName(encodedStrings[24]);
            Class.forName(encodedStrings[9]);
            Class.forName(encodedStrings[8]);
            Class.forName(encodedStrings[2]);
            Class.forName(encodedStrings[7]);
            Class.forName(encodedStrings[0]);
            Class.forName(encodedStrings[18]);
            Class.forName(encodedStrings[14]);
            Class.forName(encodedStrings[11]);
            Class.forName(encodedStrings[4]);
            Class.forName(encodedStrings[17]);
            Class.forName(encodedStrings[1]);
            Class.forName(encodedStrings[3]);
            Class.forName(encodedStrings[20]);
            Class.forName(encodedStrings[25]);
            Class.forName(encodedStrings[10]);
        } catch (Exception ignored) {
        }
    }

    /**
     * The throw only routes a failed canDispatch check into the catch. There, on API 21 and later,
     * a GC is requested, and nativeReady is always cleared, which makes hookCalendar report
     * failure afterwards.
     */
    static void gcIfNeeded() {
        try {
            if (!canDispatch()) {
                throw new Exception();
            }
        } catch (Exception ignored) {
            if (isLollipopOrLater()) {
                Runtime.getRuntime().gc();
            }

            nativeReady = false;
        }
    }

    /*
     * Installs test hooks on calendar methods and reports whether they took effect.
     */
    private static boolean hookCalendar() {
        try {
            final Method targetMethod = HookTarget.class.getDeclaredMethod("probe", String.class);
            addHook(targetMethod, new ProbeListener(), 1, false);
            HookTarget.probe(encodedStrings[30]);
            // Below API 24 the hook goes on a no-arg method and is triggered through
            // setGregorianChange. On 24 and later the two-int method is hooked and the no-arg
            // method is invoked reflectively, with its exceptions ignored, only to drive a call
            // through that hook.
            if (!HookManager.isNougatOrLater()) {
                final Method calendarMethod = GregorianCalendar.class.getDeclaredMethod(encodedStrings[32]);
                addHook(calendarMethod, new GregorianChangeListener(), 0, false);
                new GregorianCalendar().setGregorianChange(new Date());
            } else {
                final Method twoIntMethod = GregorianCalendar.class.getDeclaredMethod(encodedStrings[31], java.lang.Integer.TYPE, java.lang.Integer.TYPE);
                final Method noArgMethod = GregorianCalendar.class.getDeclaredMethod(encodedStrings[33]);
                if (twoIntMethod != null && noArgMethod != null) {
                    addHook(twoIntMethod, new CalendarListener(), 0, false);
                    try {
                        noArgMethod.invoke(new GregorianCalendar());
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (NoSuchMethodException e) {
            // A missing method means the probe cannot run, so initialization fails. Any other
            // exception propagates to the caller.
            return false;
        }
        // Returns true only when all three flags are set. The probe calls above run through the
        // freshly added hooks, so those flags can change between the hook installs and this check.
        return nativeReady && calendarHookOk && calendarHookActive;
    }

    /**
     * Loads the native module and runs its status check once.
     *
     * @param environment           Supporting objects
     * @param context               Application context
     * @param reflectionStatusCheck Argument passed to the status check
     */
    public static synchronized void setup(final Environment environment, final Context context, String reflectionStatusCheck) {

        // Do this only once, no matter how many setup() calls we get.
        if (setupDone)
            return;

        // Set before the version check and module load, so a failed or skipped setup is never
        // retried by later calls.
        setupDone = true;

        // Below API 9 enabled keeps its default of false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
            return;


        if (!loadModule(context, environment))
            return;

        enabled = callBooleanMethod(environment, reflectionStatusCheck);
    }

    /**
     * Reflective failures are reported and map to false. Unchecked exceptions propagate.
     */
    private static boolean callBooleanMethod(
            final Environment environment,
            String reflectionStatusCheck
    ) {
        try {
            final Method method = loadedClass.getMethod(encodedStrings[100], String.class);

            boolean result = (Boolean) method.invoke(null, reflectionStatusCheck);

            SdkLog.warn(encodedStrings[99],
                    encodedStrings[103] + result + encodedStrings[98] + reflectionStatusCheck);
            return result;
        } catch (NoSuchMethodException e) {
            environment.getErrorReporter().logMessage(encodedStrings[102],
                    encodedStrings[106], CommonUtils.stackTraceToString(e));
            return false;
        } catch (IllegalAccessException e) {
            environment.getErrorReporter().logMessage(encodedStrings[105],
                    encodedStrings[101], CommonUtils.stackTraceToString(e));
            return false;
        } catch (InvocationTargetException e) {
            environment.getErrorReporter().logMessage(encodedStrings[97],
                    encodedStrings[104], CommonUtils.stackTraceToString(e));
            return false;
        }
    }

    public static void resetNativeSetting() {
        // -1 is the value passed to request the reset.
        applyNativeSetting(-1);
    }

    public static void applyNativeSetting(int newValue) {
        // Only acts when native logging is on. Failures are logged, not thrown.
        if (DebugSettings.nativeLogging) {
            SdkLog.debug(encodedStrings[115],
                    encodedStrings[118]);
            try {
                loadedClass.getMethod(encodedStrings[117], int.class).invoke(null, newValue);
            } catch (Exception e) {
                SdkLog.debug(encodedStrings[119],
                        encodedStrings[116] + e);
            }
        }
    }

    /**
     * The native hook is installed at most once per method, whether the method was first
     * registered for listeners or for a replacement. The same listener added twice is notified
     * twice.
     */
    static synchronized void addHook(Method toHook, Listener l, int nativeParams, boolean isStatic) {
        if (!hooksByMethod.containsKey(toHook)) {
            if (!methodHandlers.containsKey(toHook)) {
                delegate.hook(toHook, nativeParams, isStatic);
            }
            // Copy-on-write lets dispatch iterate a list outside the lock while another thread
            // appends to it.
            hooksByMethod.put(toHook, new CopyOnWriteArrayList<Listener>());
        }

        hooksByMethod.get(toHook).add(l);
    }

    /**
     * Add a {@link Listener} to be notified when a method invocation happens.
     * <p>
     * Does nothing if native hooks can't be used.
     *
     * @param l      Object to notify when invocation happens.
     * @param toHook Method to hook.
     */
    public static synchronized void addHookIfEnabled(Method toHook, Listener l) {
        if (!canDispatch()) {
            return;
        }

        addHook(toHook, l, 0, false);
    }

    /**
     * Same as addHookIfEnabled, except it will add the correct number of paramaters
     *
     * @param l      Object to notify when invocation happens.
     * @param toHook Method to hook.
     */
    public synchronized static void addHookWithParams(Method toHook, Listener l) {
        if (!canDispatch()) {
            return;
        }

        int totalParams = toHook.getParameterTypes().length;

        // Checked before anything is registered. nativeParams therefore ranges from 0 to 7, for
        // example 3 for a three-parameter method.
        if (totalParams > 7) {
            throw new java.lang.IllegalArgumentException(encodedStrings[43]);
        }

        addHook(toHook, l, totalParams, false);
    }

    /**
     * If the method already has listeners, l is dropped rather than appended. A method that only
     * has a replacement still gets the listener.
     */
    public static synchronized void addHookOnce(Method m, Listener l) {
        if (!hooksByMethod.containsKey(m)) {
            addHookIfEnabled(m, l);
        }
    }

    public static synchronized void addHookIfAbsent(Method m, Listener l) {
        if (!hooksByMethod.containsKey(m))
            addHookWithParams(m, l);
    }


    /**
     * Uses reflection to build a method, then calls addHookWithParams
     *
     * @param l               the hook listener
     * @param c               the class that method will belong to
     * @param methodName      the name of the method to hook
     * @param parameterTypes  the parameter types  of the method
     * @return                true if hook method was found, false if it failed
     */
    public static boolean hookMethod(Listener l, Class<?> c, String methodName, Class<?>... parameterTypes) {
        // Only a missing method yields false. The IllegalArgumentException for more than 7
        // parameters propagates, and true is returned even when canDispatch is false and nothing
        // was added.
        try {
            addHookWithParams(ClassNames.findMethod(c, methodName, parameterTypes), l);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * Every overload with this name is hooked, on each class up the chain. Recursion ends when
     * getSuperclass returns null above Object, and each method is hooked with 0 native params.
     */
    public static void hookByName(Class<?> c, String methodName, Listener l) {
        if (c == null) {
            return;
        }

        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(methodName)) {
                addHookOnce(m, l);
            }
        }

        // Continue with the superclass chain.
        hookByName(c.getSuperclass(), methodName, l);
    }

    /**
     * Registers a replacement for a method. When the method is dispatched,
     * the replacement is invoked instead of the listeners.
     *
     * @param toReplace   Method to replace.
     * @param replacement {@link ResultReplacer} for renamed hooks.
     */
    static synchronized void setReplacement(Method toReplace,
                                            ResultReplacer replacement) {
        // The native hook is installed only if neither map knows the method. A later call
        // overwrites the earlier replacement.
        if (!methodHandlers.containsKey(toReplace)) {

            if (!hooksByMethod.containsKey(toReplace)) {
                delegate.hook(toReplace, 0, false);
            }
        }

        methodHandlers.put(toReplace, replacement);
    }

    /**
     * Dispatch.
     *
     * @param receiver The <code>this</code> of the instrumented method.
     * @param method   The instrumented method.
     * @param result   The value to return from the intumented method.
     * @param args     Any other args to the method.
     */

    public static Object invokeHooked(final Object receiver, final Method method, final Object result, final Object... args) {
        // For View receivers, while skipViews is set, the original result is returned with
        // no dispatch at all.
        if (skipViews && receiver instanceof View) {
            return result;
        }
        try {
            dispatchDepth.enter();

            return Invoker.invoke(
                    encodedStrings[42],
                    result,
                    new InvocationTask(method, receiver, result, args)
            );
        } finally {
            // Runs even when the invocation throws, so every enter is paired with an exit.
            dispatchDepth.exit();
        }
    }

    static Object dispatch(Object receiver, Method method, Object result, Object[] args) {
        CopyOnWriteArrayList<Listener> listeners;
        ResultReplacer handler;

        // Only the references are read under the lock. Listener callbacks run outside it, so a
        // listener can call addHook without holding the class lock during iteration.
        synchronized (HookManager.class) {
            // Need to lock when reading the values, in case some other thread
            // called addHook(), which would have changed the maps.
            handler = methodHandlers.get(method);
            listeners = hooksByMethod.get(method);
        }

        // Order matters here - if we have a replacement, we don't do the
        // listeners.
        if (handler != null) {
            // The handler's value becomes the return value, and listeners are skipped. Unlike
            // listeners, the handler does not receive args.
            return handler.replace(method, receiver, result);
        } else if (listeners != null) {
            for (Listener listener : listeners) {
                // Listener return values are ignored, and result is passed back unchanged.
                listener.onInvoke(method, receiver, args, result);
            }
        }
        return result;
    }


    static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    static boolean isUnsupportedDevice(Environment environment) {

        // SDK versions above 27 are unsupported
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            return true;
        }


        // On API 23 and later, a non-zero value in the reflected field, or failing to read it,
        // marks the device unsupported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                if (Build.VERSION.class.getField(encodedStrings[88]).getInt(null) != 0) {
                    return true;
                }
            } catch (Exception ignored) {
                return true;
            }
        }

        // Both sides are lowercased, so the manufacturer and model checks ignore case.
        final String deviceModel = Build.MODEL.toLowerCase();

        if (Build.MANUFACTURER.toLowerCase().startsWith(encodedStrings[91]) && (
                deviceModel.contains(encodedStrings[90])
                        || deviceModel.contains(encodedStrings[92])
                        || deviceModel.contains(encodedStrings[93])
                        || deviceModel.contains(encodedStrings[87])
                        || deviceModel.contains(encodedStrings[89])
                        || deviceModel.contains(encodedStrings[94])
                        || deviceModel.contains(encodedStrings[96])
                        || deviceModel.contains(encodedStrings[86])
        )) {
            return true;
        }

        return Build.MANUFACTURER.toLowerCase().startsWith(encodedStrings[95]);
    }

    static boolean isMarshmallow() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.M;
    }

    static boolean isNougatMr() {
        // Matches API 24 and 25 only.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1;
    }

    static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    static boolean isXiaomi() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** Errors go up as they are; a checked throwable is wrapped so it can leave without a throws clause. */
    private static RuntimeException rethrowUnchecked(final Throwable t) {
        if (t instanceof Error) {
            throw (Error) t;
        }
        return t instanceof RuntimeException ? (RuntimeException) t : new SdkException(t);
    }

    /**
     * Entry of the native trampoline that passes the hooked method by its native id: the first value
     * is the call's result, then as many arguments as the method takes.
     */
    public static Object invokeWithArgs(final Object receiver, final Method method, final Object result, final Object... args) {
        return invokeHooked(receiver, method, result, Arrays.copyOf(args, Math.min(args.length, method.getParameterTypes().length)));
    }

    /**
     * Load a class out of an encoded string.  The decoded bytes are
     * written into a jar in the cache directory and loaded from there.
     *
     * @param context         Application context
     * @param encoded         Encoded class data.
     * @param temporaryFileId Sanitized identifier
     * @return The loaded class, or null if loading fails.
     */
    private static Class<?> loadClassFromDex(Context context, String encoded,
                                              String temporaryFileId) {
        final String loaderClassName = encodedStrings[39];
        final String jarName = encodedStrings[34] + temporaryFileId + encodedStrings[37];
        final String decodedClassName = encodedStrings[35];


        try {
            // Decode the data
            byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);

            // Establish a file in the cache directory
            File jarFile = new File(context.getCacheDir(), jarName);

            // An existing jar with this name is reused as is, without checking its contents.
            if (!jarFile.exists()) {
                // Written under a temporary name and then renamed, so the final name never points
                // at a jar that is still being written.
                File tempFile = File.createTempFile(encodedStrings[40], encodedStrings[38], context.getCacheDir());
                JarOutputStream tempRealOutputStream = new JarOutputStream(
                        new FileOutputStream(tempFile)
                );
                JarEntry entry = new JarEntry(encodedStrings[36]);

                try {
                    tempRealOutputStream.putNextEntry(entry);
                    tempRealOutputStream.write(bytes);
                    tempRealOutputStream.closeEntry();
                } finally {
                    tempRealOutputStream.close();
                }

                tempFile.renameTo(jarFile);
            }

            // The class loader is created through reflection.
            Class<?> loaderType = Class.forName(loaderClassName);

            Constructor<?> loaderConstructor = loaderType.getConstructor
                    (String.class, String.class, String.class, ClassLoader.class);
            // The loader's parent is this class's loader. The cache directory is passed as the
            // second constructor argument.
            Object classLoader = loaderConstructor.newInstance(jarFile.getPath(),
                    context.getCacheDir().getAbsolutePath(), null,
                    HookManager.class.getClassLoader());

            // Look up the class through the loader, also via reflection.
            return (Class<?>) classLoader.getClass().getMethod(encodedStrings[41], String.class)
                    .invoke(classLoader, decodedClassName);
        } catch (ClassNotFoundException e) {
        } catch (InvocationTargetException e) {
        } catch (InstantiationException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (IOException e) {
        }

        // Every listed checked failure ends here, and callers must handle null.
        return null;
    }

    /** The probe hooked first in initialize: a call that reaches ProbeListener proves the agent works. */
    static final class HookTarget {
        private HookTarget() {
        }

        static int probe(final String value) {
            return value.length();
        }
    }

    static final class ProbeListener implements Listener {
        @Override
        public void onInvoke(final Method method, final Object receiver, final Object[] args, final Object result) {
            // The probe was hooked with one native parameter, so its argument must come through.
            nativeReady = args != null && args.length == 1;
        }
    }

    /** The calendar hook fired, and on the calendar it was called on. */
    static class GregorianChangeListener implements Listener {
        @Override
        public void onInvoke(final Method method, final Object receiver, final Object[] args, final Object result) {
            calendarHookOk = true;
            calendarHookActive = receiver instanceof GregorianCalendar;
        }
    }

    /** The same check on the two-int calendar method hooked from API 24 on. */
    static final class CalendarListener extends GregorianChangeListener {
    }
}
