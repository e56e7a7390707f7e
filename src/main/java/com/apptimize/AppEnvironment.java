/*
 * Static helpers that gather facts about the running Android app and device: process and activity
 * lookups, CPU ABI tests, a signing-certificate check, a device-info JSON object, and ids kept
 * through SettingsRegistry. Text constants come from stringTable, which the static initializer
 * fills once by passing each entry through decode, and later static fields such as
 * expectedCertTokens read from it. Some results are computed once and kept in static fields
 * (cachedTrusted, cpuAbi). The five loops that walk records read Apptimize.stopFlag at method
 * entry, and when it is nonzero they give up after the first record that does not match.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AppEnvironment {
    /**
     * Constants are looked up by position across the class, so index i here must stay the decoded
     * form of index i in the encoded array; reordering entries changes every lookup.
     */
    private static final String[] stringTable;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", ""
        };
        // Each entry is decoded in array order into a fresh array, which is published only once it
        // is complete.
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        stringTable = decoded;
    }

    /**
     * The simple class name, passed as the tag to every SdkLog call in this class.
     */
    public static final String logTag = AppEnvironment.class.getSimpleName();
    /**
     * Static initializers run in source order, so this must stay below the block that assigns
     * stringTable; placed above it, the read would hit a null array and class initialization would
     * fail.
     */
    private static final Set<String> expectedCertTokens =
            new HashSet<>(Arrays.asList(stringTable[45], stringTable[44],
                    stringTable[46]));
    /**
     * A null value means the check has not yet run; once set, true or false is returned for the
     * rest of the process.
     */
    private static Boolean cachedTrusted = null;

    /**
     * Stays null until getCpuAbi first runs, after which every ABI predicate tests this same
     * string.
     */
    private static String cpuAbi = null;

    /*
     * Reverse the XOR obfuscation applied to the entries of stringTable.
     * */
    private static String decode(String encoded) {
        // Works on a copy of the characters, so the input string is left untouched.
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            // The key depends only on position modulo 5, so it repeats every five characters; for
            // example index 7 gives 7 % 5 = 2, which selects 92.
            switch (i % 5) {
                case 0:
                    key = 27;
                    break;
                case 1:
                    key = 11;
                    break;
                case 2:
                    key = 92;
                    break;
                case 3:
                    key = 126;
                    break;
                default:
                    key = 104;
                    break;
            }
            // XOR with the same key is its own inverse, so applying this step twice gives back the
            // input.
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /*
     * Build an AppConfig with an empty app id, loaded through ManifestConfigLoader on API 14 and above.
     * */
    public static AppConfig buildAppConfig(Context context) {
        AppConfig appConfig = new AppConfig();

        try {
            // The id is set before the version check, so the config returned below API 14 still
            // has a non-null app id.
            appConfig.setAppId("");

            // ICE_CREAM_SANDWICH is API level 14; on older devices the loader is never called.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                return ManifestConfigLoader.load(context, appConfig);
            }
        } catch (ClassCastException e) {
            throw e;
        }
        return appConfig;
    }

    /*
     * Return the stored value, asking SettingsRegistry to fill it in when it is missing.
     * */
    public static String getOrCreateStoredId(Context context, Environment environment) {
        try {
            Context appContext = context.getApplicationContext();
            // The reference is handed to GeneratedIdWriter so the writer can set the value that
            // the final get returns.
            final AtomicReference<String> storedValue = new AtomicReference<>(null);

            // Reads under the key in stringTable[11], with null as the default that marks a
            // missing value.
            storedValue.set(SettingsRegistry.getInstance().getString(appContext, stringTable[11], null));
            if (storedValue.get() == null) {
                SettingsRegistry.getInstance().execute(appContext, new GeneratedIdWriter(stringTable[11], storedValue));
            }
            return storedValue.get();
        } catch (ClassCastException e) {
            throw e;
        }
    }

    /*
     * Return true when verification is to be skipped, or when the path ends with the first
     * 12 characters of the app id and the VerifyTask succeeds.
     * */
    public static boolean verifyKey(Context context, String path, AppConfig appConfig, ApiClient apiClient,
            Environment environment) {
        // A stored true under stringTable[5] returns success before any app-id or network check.
        if (SettingsRegistry.getInstance().getBoolean(context, stringTable[5], false)) {
            SdkLog.verbose(logTag, stringTable[4]);
            return true;
        }

        String appId = appConfig.getAppId();
        // App ids shorter than 12 characters are rejected before substring runs, because substring
        // would otherwise throw; for example, the id "abcdefghijklmnop" requires the path to end
        // with "abcdefghijkl".
        if (appId.length() < 12 || !path.endsWith(appId.substring(0, 12))) {
            return false;
        }
        // VerifyTask sets this flag on a pool thread, and it is read only after future.get has
        // returned.
        final AtomicBoolean success = new AtomicBoolean(false);

        Future future = ThreadPools.threadPoolExecutor
                .submit(new VerifyTask(appId, apiClient, context, environment, success));
        try {
            // Blocks the calling thread until VerifyTask finishes.
            future.get();
        } catch (InterruptedException e) {
            // Restores the interrupt status before wrapping the exception, so code further up can
            // still see the interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }

        if (success.get()) {
            // A pass is recorded under stringTable[7], which is a different key from the bypass
            // flag read at the top.
            SettingsRegistry.getInstance().putBoolean(context, stringTable[7], true);
            return true;
        }

        SdkLog.error(logTag, stringTable[6] + appId);
        return false;
    }

    /*
     * Collect device and app details into a JSONObject.
     * */
    public static JSONObject buildDeviceInfo(Context context, boolean trustedBuild) throws JSONException {
        JSONObject deviceInfo = new JSONObject();

        // Two of the five entries are fixed constants; the trusted flag is taken from the caller
        // rather than computed here.
        deviceInfo.put(stringTable[40], stringTable[41]);
        deviceInfo.put(stringTable[39], stringTable[37]);
        deviceInfo.put(stringTable[43], Build.VERSION.RELEASE);
        deviceInfo.put(stringTable[38], trustedBuild);
        // May hold the fallback value stringTable[3] when the package lookup fails.
        deviceInfo.put(stringTable[42], getAppVersionName(context));

        return deviceInfo;
    }

    /*
     * Read the cached value from SettingsRegistry.
     * */
    public static String getCachedId(Context context) {
        // Returns null when nothing is stored under stringTable[31].
        return SettingsRegistry.getInstance().getString(context, stringTable[31], null);
    }

    /*
     * Store the given value through SettingsRegistry.
     * */
    public static void saveId(Context context, String value) {
        // Unlike getCachedId, no key is given here; the write is left entirely to UserIdWriter.
        SettingsRegistry.getInstance().execute(context, new UserIdWriter(value));
    }

    /*
     * Determine whether the current code is running on main (UI) thread.
     * */
    public static boolean isOnMainThread() {
        try {
            // Looper.myLooper returns null on threads without a looper, so those threads compare
            // unequal and give false.
            return Looper.getMainLooper() == Looper.myLooper();
        } catch (ClassCastException e) {
            throw e;
        }
    }

    /*
     * Determine whether the current activity has window focus.
     * */
    public static boolean isActivityFocused(Context context) {
        Activity activity = getCurrentActivity(context);
        try {
            // A null activity gives false without calling hasWindowFocus.
            return activity != null && activity.hasWindowFocus();
        } catch (ClassCastException e) {
            throw e;
        }
    }

    /*
     * Return the activity behind the given Context, or else the first non-paused
     * activity found through reflection.
     * */
    public static Activity getCurrentActivity(Context context) {
        // Read once at entry and used to end the reflective scan after its first record.
        int stopFlag = Apptimize.stopFlag;
        if (context instanceof Activity) {
            return (Activity) context;
        }
        // Only one level of wrapping is unwrapped; a deeper chain of wrappers falls through to the
        // reflective lookup.
        if (context instanceof ContextWrapper) {
            Context baseContext = ((ContextWrapper) context).getBaseContext();
            if (baseContext instanceof Activity) {
                return (Activity) baseContext;
            }
        }
        try {
            // Loads a class named in stringTable[21] and calls its static method stringTable[25],
            // which is why invoke receives a null target.
            Class activityThreadClass = Class.forName(stringTable[21]);
            Method currentActivityThread = activityThreadClass.getMethod(stringTable[25]);
            Object activityThread = currentActivityThread.invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField(stringTable[27]);
            activitiesField.setAccessible(true);
            // The field is read from the returned instance and must hold a Map, or the cast below
            // fails and the ClassCastException handler returns null.
            Object activitiesObject = activitiesField.get(activityThread);
            if (activitiesObject == null) {
                return null;
            }
            Map activities = (Map) activitiesObject;
            // Results follow the map's own iteration order, so the first non-paused record found
            // is the one returned.
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField(stringTable[24]);
                pausedField.setAccessible(true);
                // Each record's boolean field stringTable[24] is read; a false value means its
                // object field stringTable[30] is returned as the activity.
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField(stringTable[30]);
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
                if (stopFlag != 0) {
                    return null;
                }
            }
        } catch (ClassNotFoundException e) {
            SdkLog.debug(logTag, stringTable[22], e);
        } catch (IllegalAccessException e) {
            SdkLog.debug(logTag, stringTable[23], e);
        } catch (InvocationTargetException e) {
            SdkLog.debug(logTag, stringTable[28], e);
        } catch (NoSuchFieldException e) {
            SdkLog.debug(logTag, stringTable[20], e);
        } catch (NoSuchMethodException e) {
            SdkLog.debug(logTag, stringTable[26], e);
        } catch (ClassCastException e) {
            SdkLog.debug(logTag, stringTable[29], e);
        }
        return null;
    }

    /*
     * Return the result of checkSignatures, computed once and cached.
     * */
    public static synchronized boolean isTrustedBuild(Context context, Environment environment) {
        try {
            // The method is synchronized, so concurrent first callers wait and checkSignatures
            // runs only once; the environment argument matters only on that first call.
            if (cachedTrusted == null) {
                cachedTrusted = checkSignatures(context, environment);
            }
        } catch (ClassCastException e) {
            throw e;
        }
        return cachedTrusted;
    }

    /*
     * Return true for debuggable apps, or when the subject of one of the app's signing
     * certificates contains all expected tokens.
     * */
    private static boolean checkSignatures(Context context, Environment environment) {
        int stopFlag = Apptimize.stopFlag;
        CertificateFactory certFactory;
        // A debuggable flag on the running app passes without reading any certificate.
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // by Android convention, development builds have this flag set.
            return true;
        }

        PackageInfo packageInfo;
        try {
            // A package that cannot be found gives false.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            SdkLog.warn(logTag, stringTable[34], e);
            return false;
        }

        try {
            certFactory = CertificateFactory.getInstance(stringTable[36]);
        } catch (CertificateException e2) {
            SdkLog.warn(logTag, stringTable[35], e2);
            return false;
        }

        // Signatures are tried in order, and the first certificate whose subject passes ends the
        // search.
        Signature[] sigs = packageInfo.signatures;
        int signatureCount = sigs.length;
        for (int i = 0; i < signatureCount; i++) {
            try {
                X509Certificate cert = (X509Certificate) certFactory
                        .generateCertificate(new ByteArrayInputStream(sigs[i].toByteArray()));
                // getName returns the subject distinguished name as one string.
                String principal = cert.getSubjectX500Principal().getName();

                // the subject must contain every expected token
                String[] tokens = principal.split("");
                HashSet<String> receivedCertTokens = new HashSet<>(Arrays.asList(tokens));
                // This is a superset test: extra tokens and their order do not matter, but every
                // expected token must be present.
                if (receivedCertTokens.containsAll(expectedCertTokens)) {
                    return true;
                }
                // A mismatch is reported only when the package's own flags mark it debuggable and
                // an environment was supplied.
                if (((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) && environment != null) {
                    environment.getErrorReporter().recordEventWithData(ErrorCode.CERTIFICATE_MISMATCH, new CertificateWrapper(cert));
                }
            } catch (CertificateException e3) {
                // A certificate that fails to parse is logged, and the loop moves on to the next
                // signature.
                SdkLog.error(logTag, stringTable[33], e3);
            }
            if (stopFlag != 0) {
                return false;
            }
        }

        // Also reached when the package has no signatures.
        return false;
    }

    /*
     * True if the CPU ABI starts with the expected prefix, is not the excluded ABI,
     * and is not matched by isSecondaryAbi.
     * */
    public static boolean isSupportedAbi() {
        // The prefix test runs first, then the exclusion, and only then isSecondaryAbi, so a
        // secondary ABI fails even when it has the right prefix.
        String abi = getCpuAbi();
        try {
            if (!abi.startsWith(stringTable[0])) {
                return false;
            } else if (abi.equals(stringTable[1])) {
                return false;
            }

            return !isSecondaryAbi();
        } catch (ClassCastException e) {
            throw e;
        }
    }

    /*
     * True if the CPU ABI equals or starts with one of two expected values.
     * */
    public static boolean isSecondaryAbi() {
        String abi = getCpuAbi();
        try {
            // The first value must match exactly, while the second matches as a prefix.
            return (abi.equals(stringTable[13]) || abi.startsWith(stringTable[14]));
        } catch (ClassCastException e) {
            throw e;
        }

    }

    /*
     * True if the CPU ABI ends with the expected suffix.
     * */
    public static boolean hasAbiSuffix() {
        return getCpuAbi().endsWith(stringTable[32]);
    }

    /*
     * True if the CPU ABI equals the expected base value.
     * */
    public static boolean isBaseAbi() {
        return getCpuAbi().equals(stringTable[18]);
    }

    /*
     * Return the device's primary CPU ABI, cached after the first call.
     * */
    public static String getCpuAbi() {
        if (cpuAbi != null) {
            return cpuAbi;
        }
        try {
            // LOLLIPOP is API level 21; below it the legacy Build.CPU_ABI is used and returned
            // when stopFlag is zero.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                cpuAbi = Build.CPU_ABI;
                if (Apptimize.stopFlag == 0) {
                    return cpuAbi;
                }
            }
            // SUPPORTED_ABIS is ordered by preference, so index 0 is the primary ABI.
            cpuAbi = Build.SUPPORTED_ABIS[0];
            return cpuAbi;
        } catch (ClassCastException e) {
            throw e;
        }
    }

    /*
     * Return true when the current process is the application's main process.
     * */
    public static boolean isMainProcess(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            // The process name declared for the application is compared with the live name; an
            // empty live name from a failed lookup gives false.
            String mainProcessName = pi.applicationInfo.processName;
            String currentProcessName = getCurrentProcessName(context);
            return mainProcessName.equals(currentProcessName);
        } catch (PackageManager.NameNotFoundException e) {
            SdkLog.info(logTag, stringTable[19]);
        }
        return false;
    }

    /*
     * Return true when any activity of the app runs outside the application's main process,
     * or when the package info cannot be read.
     * */
    public static boolean hasForeignActivities(Context context) {
        // A failed package lookup returns true here, the opposite of isMainProcess, which returns
        // false.
        int stopFlag = Apptimize.stopFlag;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            for (ActivityInfo ai : pi.activities) {
                // Any activity whose processName differs from the application's process name
                // returns true at once.
                if (!ai.processName.equals(pi.applicationInfo.processName)) {
                    return true;
                }
                if (stopFlag != 0) {
                    return false;
                }
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            SdkLog.info(logTag, stringTable[12]);
        }

        return true;
    }

    /*
     * Return the name of the current process.
     * */
    public static String getCurrentProcessName(Context context) {
        int stopFlag = Apptimize.stopFlag;
        // The service name comes from stringTable[16], and the result is cast to ActivityManager.
        ActivityManager am = (ActivityManager) context.getSystemService(stringTable[16]);

        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        try {
            // getRunningAppProcesses can return null, and that case gives an empty string.
            if (processes == null) {
                SdkLog.info(logTag, stringTable[17]);
                return "";
            }
        } catch (ClassCastException e) {
            throw e;
        }

        for (ActivityManager.RunningAppProcessInfo processRecord : processes) {
            try {
                // The process is matched by comparing each record's pid with this process's pid.
                if (processRecord.pid == android.os.Process.myPid()) {
                    return processRecord.processName;
                }
            } catch (ClassCastException e) {
                throw e;
            }
            if (stopFlag != 0) {
                break;
            }
        }

        // An empty string means no record matched this process, or the scan stopped early.
        SdkLog.info(logTag, stringTable[15]);
        return "";
    }

    /*
     * Return the name of a service's process.
     * */
    public static String getServiceProcessName(Context context, String serviceName) {
        int stopFlag = Apptimize.stopFlag;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SERVICES);

            // A null PackageInfo or a null services array is treated as no match and gives an
            // empty string.
            if (pi != null && pi.services != null) {
                for (ServiceInfo si : pi.services) {
                    // ServiceInfo.name holds the service class name, so serviceName must be given
                    // in that same form to match.
                    if (si.name != null && si.name.equals(serviceName)) {
                        return si.processName;
                    }
                    if (stopFlag != 0) {
                        break;
                    }
                }
            }
            SdkLog.info(logTag, stringTable[10] + serviceName + stringTable[8]);
            return "";
        } catch (PackageManager.NameNotFoundException e) {
            SdkLog.info(logTag, stringTable[9]);
            return "";
        }
    }

    /*
     * Return the app's version name.
     * */
    public static String getAppVersionName(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName can be null when the manifest does not set one, and that null is
            // returned as is.
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            SdkLog.error(logTag, stringTable[2], e);
        }
        // The fallback is used only when the package lookup fails.
        return stringTable[3];
    }

    /*
     * Return the manufacturer, capitalized, followed by the model of the current device.
     * */
    public static String getDeviceModelName() {
        String manufacturer = Build.MANUFACTURER;
        // Only the first character is upper-cased; for example, "acme" with model "X1" becomes
        // "Acme X1".
        if (Character.isLowerCase(manufacturer.charAt(0))) {
            manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }

        return manufacturer + " " + Build.MODEL;
    }

    /*
     * Return the device's API level as a string.
     * */
    public static String getSdkVersion() {
        // For example, API level 29 gives "29".
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    /*
     * Return the device name from the options, if set.
     * */
    public static String resolveDeviceName(ApptimizeOptions options, String deviceId) {
        try {
            // The fallback uses substring(0, 6), so deviceId must have at least six characters;
            // for example, model "X1" and id "a1b2c3d4" give "X1 a1b2c3".
            if (options.getDeviceName() != null) {
                return options.getDeviceName();
            }
        } catch (ClassCastException e) {
            throw e;
        }
        // Fallback to the model followed by the first six characters of the id
        return android.os.Build.MODEL + " " + deviceId.substring(0, 6);
    }

    /*
     * True if the activity's class is annotated with ApptimizeExplicitlyEnabled.
     * */
    public static boolean isExplicitlyEnabled(Activity activity) {
        try {
            // The check runs against the activity's runtime class, and a null activity gives
            // false.
            return activity != null && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
        } catch (ClassCastException e) {
            throw e;
        }
    }
}
