package com.apptimize;

import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class HookManager {
    private static boolean enabled;
    private static boolean disabled;
    private static boolean packagedApp;
    private static volatile boolean initialized;
    private static Class<?> loadedClass;
    private static HookRegistry2 delegate;
    private static boolean loaded;
    private static boolean loadSucceeded;
    static boolean initializedAccordingToAndroidVersion;
    static boolean initializedWithAgentSuccessfully;
    private static final String[] encodedStrings;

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
                environment.getLogger().error(encodedStrings[53], encodedStrings[48], Build.BRAND + encodedStrings[49] + Build.MODEL);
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
                    ValueWrapper wrapper = new ValueWrapper(loadedClass, environment);
                    delegate = wrapper;

                    String candidate;
                    // On x86 an x86-specific candidate is queued first and the second candidate is
                    // queued after it, so the loop tries it only as a fallback.
                    if (AppEnvironment.isArmAbi() || AppEnvironment.isX86Abi()) {
                        if (AppEnvironment.isX86Abi()) {
                            // Compatibility takes precedence over the Marshmallow and Nougat
                            // checks in choosing a candidate.
                            if (wrapper.isCompatible()) {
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

                        if (wrapper.isCompatible()) {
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
                    } else if (AppEnvironment.is64BitAbi() || AppEnvironment.isDefaultAbi()) {
                        // This mirrors the x86 case: the default-ABI candidate goes first and the
                        // one below serves as a fallback.
                        if (AppEnvironment.isDefaultAbi()) {
                            if (wrapper.isCompatible()) {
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

                        if (wrapper.isCompatible()) {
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
                        environment.getLogger().error(encodedStrings[84], encodedStrings[85], AppEnvironment.getCpuAbi());
                        return false;
                    }
                } else {
                    // Before Lollipop a separate class and the legacy registry are used, with
                    // exactly one candidate per ABI.
                    loadedClass = loadClassFromDex(context, encodedStrings[58], encodedStrings[51]);
                    if (loadedClass == null) {
                        return false;
                    }

                    delegate = new LegacyHookRegistry(loadedClass, environment);

                    if (AppEnvironment.isArmAbi()) {
                        candidates.add(encodedStrings[62]);
                    } else if (AppEnvironment.is64BitAbi()) {
                        candidates.add(encodedStrings[79]);
                    } else {
                        environment.getLogger().error(encodedStrings[46], encodedStrings[76], AppEnvironment.getCpuAbi());
                        return false;
                    }
                }

                // This is reached only when every selected entry was empty.
                if (candidates.isEmpty()) {
                    environment.getLogger().error(encodedStrings[66], encodedStrings[68], AppEnvironment.getCpuAbi());
                    return false;
                }

                File file = new File(context.getFilesDir().getPath(), encodedStrings[65]);

                try {
                    // Try each candidate in turn; only the failure of the last one is reported.
                    for (int i = 0; i < candidates.size(); ++i) {
                        // Each attempt truncates and rewrites the same file, so a failed
                        // candidate's bytes never remain for the next attempt.
                        OutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
                        stream.write(DexDecoder.decode(candidates.get(i)));
                        stream.close();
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
                    environment.getLogger().error(encodedStrings[56], encodedStrings[57] + e.getClass().getName() + encodedStrings[55], ReflectionUtils.stackTraceToString(e));
                    return false;
                } catch (NoSuchMethodException e) {
                    environment.getLogger().error(encodedStrings[82], encodedStrings[74], ReflectionUtils.stackTraceToString(e));
                    return false;
                } catch (IllegalAccessException e) {
                    environment.getLogger().error(encodedStrings[70], encodedStrings[54], ReflectionUtils.stackTraceToString(e));
                    return false;
                } catch (InvocationTargetException e) {
                    environment.getLogger().error(encodedStrings[50], encodedStrings[78], ReflectionUtils.stackTraceToString(e));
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
}
