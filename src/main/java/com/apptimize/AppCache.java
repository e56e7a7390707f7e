/*
 * Holds the per-process startup state for the SDK. At construction it loads the cached and latest
 * configs, reads a one-time identity value from a temp file, and reads two stored sets of device
 * labels, then decides whether this instance is disabled or is in the set read as the blacklist.
 * Later, applyRemoteSettings can save one label set from server settings and switch the instance
 * off. flushPending reports the cached config and identity to the environment's error reporter,
 * and log adds a prefix and routes messages only while disabled. The disabled and identified flags
 * are guarded by the instance lock, and all text literals come from the strings table built in the
 * static initializer.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppCache {

    private static final String TAG = AppCache.class.getSimpleName();
    private final Context appContext;
    private final boolean isPrimary;
    private final boolean inBlacklist;
    /**
     * Config loaded under this process's config key; flushPending reports it once and then sets it
     * to null.
     */
    TimestampedValue cachedConfig = null;
    /**
     * Newest config under the fresh key; the constructor uses only its timestamp, in the 60-second
     * comparison.
     */
    TimestampedValue latestConfig = null;
    /**
     * Stays empty unless the process lookup finds this pid; an empty name selects the unsuffixed
     * keys and file name.
     */
    private String processName = "";
    /**
     * Identity value read from the temporary cache file or derived from the cached configs.
     */
    private String cachedId = null;
    /**
     * Null in both disabled constructor branches, so readCacheFile, writeCacheFile and
     * deleteCacheFile need the third branch to have run.
     */
    private final File cacheFile;

    /**
     * Set when this instance must not run; see {@link #isDisabled()}.
     */
    private boolean disabled = false;

    /**
     * Set when the device label is found in the stored device set.
     */
    private boolean identified = false;

    /**
     * Takes one of three paths. A process that is neither primary nor the app process, or a device
     * below ICE_CREAM_SANDWICH, starts disabled with no cache file. Otherwise the steps below run
     * in order, because the keys and file name depend on processName and the identity checks
     * depend on the loaded configs.
     */
    public AppCache(Context context, Environment environment, boolean isAppProcess, boolean isPrimary) {
        // In milliseconds: 60000 is one minute.
        final int TIMESTAMP_WINDOW = 60000;

        final boolean verbose = Apptimize.branchFlag != 0;

        appContext = context.getApplicationContext();
        this.isPrimary = isPrimary;

        if (!isPrimary && !isAppProcess) {
            cacheFile = null;
            inBlacklist = false;

            disabled = true;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            cacheFile = null;
            inBlacklist = false;

            disabled = true;

            Apptimize.logError(strings[29]);
        } else {
            if (isAppProcess) {
                try {
                    // Finds this process's name by matching its pid in the running-process list,
                    // stopping at the first match.
                    int myPid = android.os.Process.myPid();
                    ActivityManager am = (ActivityManager) context.getSystemService(strings[26]);
                    List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
                    for (ActivityManager.RunningAppProcessInfo procInfo : procList) {
                        if (procInfo.pid == myPid) {
                            processName = procInfo.processName;
                            if (verbose) {
                                SdkLog.toggle = !SdkLog.toggle;
                            }
                            break;
                        }
                    }
                } catch (Exception ignored) {
                    // The process name stays empty if it can't be looked up
                }
            }

            // getConfigKey and getFreshKey read processName, so these loads must come after the
            // lookup above.
            cachedConfig = CacheFiles.loadConfig(context, environment, getConfigKey());
            if (cachedConfig != null) {
                SdkLog.verbose(TAG, strings[24] + cachedConfig.getTimestamp().getTime() + " " + cachedConfig.getTimestamp() + strings[22] + cachedConfig.getValue());
            }

            latestConfig = CacheFiles.loadLatestConfig(context, environment, getFreshKey());
            if (latestConfig != null) {
                SdkLog.verbose(TAG, strings[25] + latestConfig.getTimestamp().getTime() + " " + latestConfig.getTimestamp());
            }

            // Disk reads are allowed only while the temp file is created and read, and the earlier
            // thread policy is restored even if reading throws.
            StrictMode.ThreadPolicy pol = StrictMode.allowThreadDiskReads();
            try {
                cacheFile = new File(context.getCacheDir(), cacheFileName());
                cachedId = readCacheFile();
            } finally {
                StrictMode.setThreadPolicy(pol);
            }

            // Free the temp cache file
            if (cachedId != null) {
                // Records the label in the stored device set, then deletes the file so its value
                // is read at most once.
                saveIdentity();
                cacheFile.delete();
            }

            // Check to see if the config is the identity flag
            if (cachedConfig != null && cachedConfig.getValue() != null && cachedConfig.getValue().length() > 0) {
                String[] parts = cachedConfig.getValue().split("");
                if (parts.length > 0 && parts[0].equals(strings[20])) {
                    cachedId = strings[27];
                    saveIdentity();
                }
            }

            // Without a cached identity, mark the device when the cached config is not
            // at least 60 seconds newer than the latest config
            if (cachedId == null && cachedConfig != null && latestConfig != null) {
                // Example: cached at 100000 ms and latest at 50000 ms gives 100000 < 110000, so
                // the device is marked; cached at 120000 ms would not be.
                if (cachedConfig.getTimestamp().getTime() < latestConfig.getTimestamp().getTime() + TIMESTAMP_WINDOW) {
                    cachedId = strings[23];
                    saveIdentity();
                }
            }

            // Check the blacklist
            Set<String> blacklist = loadIdSet(strings[21]);
            // The field is final and is assigned exactly once in each constructor branch.
            inBlacklist = blacklist.contains(CommonUtils.getDefaultLabel());
            SdkLog.verbose(TAG, strings[19] + this.inBlacklist + strings[28] + blacklist);

            // See if we are disabled
            this.identified = loadIdSet(strings[18]).contains(CommonUtils.getDefaultLabel());
            // Here disabled simply equals identified: being found in the second stored set both
            // marks the device and turns it off.
            this.disabled = this.identified;
        }
    }

    /**
     * Returns the file's first token up to the delimiter, or null when the file is missing. Read
     * errors are logged, not thrown, and also give null; an empty file makes next() throw, which
     * gives null too. The scanner is closed in every case.
     */
    public String readCacheFile() {
        if (!cacheFile.exists()) {
            return null;
        }

        String deviceId = null;

        Scanner fileIn = null;
        try {
            fileIn = new Scanner(cacheFile, strings[10]);
            deviceId = fileIn.useDelimiter(strings[8]).next();
        } catch (Exception e) {
            SdkLog.verbose(TAG, strings[9] + e);
        } finally {
            if (fileIn != null) {
                fileIn.close();
            }
        }

        return deviceId;
    }

    /**
     * Reads the label set under strings[1], adds this device's default label (a duplicate leaves
     * the set unchanged), and writes the set as a JSON array under strings[0].
     */
    private void saveIdentity() {
        final String defaultLabel = CommonUtils.getDefaultLabel();

        SdkLog.info(TAG, strings[2] + cachedId);

        // Add the local label to the device list
        Set<String> devices = loadIdSet(strings[1]);
        devices.add(defaultLabel);

        String devicesString = new JSONArray(devices).toString();
        saveValue(strings[0], devicesString);
    }

    /**
     * Saves the set under strings[36] and disables this instance when the set under strings[38]
     * holds this device's label. Either field may be missing, which gives an empty set.
     */
    public void applyRemoteSettings(JSONObject settings) {
        final String defaultLabel = CommonUtils.getDefaultLabel();

        Set<String> blacklist = parseIdSet(settings, strings[38]);

        try {
            Set<String> whitelist = parseIdSet(settings, strings[36]);
            saveValue(strings[37], new JSONArray(whitelist).toString());
        } finally {
            // Applied even if saving the other set failed
            if (blacklist.contains(defaultLabel)) {
                boolean wasEnabled;
                // The read and the write happen under the same lock as setDisabled, so among
                // concurrent calls only the one that changes disabled from false sees wasEnabled
                // and calls onDeviceDisabled.
                synchronized (this) {
                    wasEnabled = !this.disabled;
                    this.disabled = true;
                    this.identified = true;
                }

                if (wasEnabled) {
                    Apptimize.onDeviceDisabled();
                }
            }
        }
    }

    /**
     * Without a process name the file is strings[5] plus the label; with one, strings[6] plus the
     * name plus the label, so each process gets its own file.
     */
    private String cacheFileName() {
        String fileName;
        if (processName.equals("")) {
            fileName = strings[5] + CommonUtils.getDefaultLabel();
        } else {
            fileName = strings[6] + processName + "" + CommonUtils.getDefaultLabel();
        }

        return fileName;
    }

    /**
     * Adds the process name as a suffix so separate processes read separate configs.
     */
    private String getConfigKey() {
        String key;
        if (processName.equals("")) {
            key = strings[16];
        } else {
            key = strings[17] + processName;
        }

        return key;
    }

    /**
     * Follows the same rule as getConfigKey, with its own prefixes.
     */
    private String getFreshKey() {
        String key;
        if (processName.equals("")) {
            key = strings[31];
        } else {
            key = strings[30] + processName;
        }

        return key;
    }

    /**
     * Reports only the disabled flag; isEnabled also checks the blacklist result.
     */
    public synchronized boolean isDisabled() {
        return disabled;
    }

    public String getCachePath(Context context) {
        return CacheFiles.getConfigFile(context, getConfigKey()).getAbsolutePath();
    }

    public synchronized void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * Returns false and logs nothing while enabled. While disabled it adds one of three prefixes
     * (the identified form includes the device label) and logs the message itself, returning true.
     */
    public boolean log(ApptimizeOptions.LogLevel level, String tag, String message) {
        final boolean replaceLog2 = Apptimize.branchFlag != 0;

        final String prefix;

        if (isDisabled()) {
            if (this.identified && !replaceLog2) {
                prefix = strings[14] + CommonUtils.getDefaultLabel() + strings[12];
            } else if (isPrimary) {
                if (replaceLog2) {
                    prefix = strings[13];
                } else {
                    prefix = strings[11];
                }
            } else {
                prefix = strings[13];
            }

            message = prefix + message;

            // With the branch flag clear, each level logs once and returns. With it set, the cases
            // fall through: WARNING logs at warn, then error, then verbose.
            switch (level) {
                case DEBUG:
                    SdkLog.debug(tag, message);
                    if (!replaceLog2) {
                        return true;
                    }
                    // Falls through only when the branch flag is set
                case INFO:
                    SdkLog.info(tag, message);
                    if (!replaceLog2) {
                        return true;
                    }
                case WARNING:
                    SdkLog.warn(tag, message);
                    if (!replaceLog2) {
                        return true;
                    }
                case ERROR:
                    SdkLog.error(tag, message);
                    if (!replaceLog2) {
                        return true;
                    }
                case VERBOSE:
                    SdkLog.verbose(tag, message);
                    return true;
                default:
                    return true;
            }
        }

        return false;
    }

    /**
     * Writes the cache data as a string to the disk.
     *
     * @param cacheData The cache data.
     *
     * @return TRUE if the data was written successfully, FALSE otherwise
     */
    public synchronized boolean writeCacheFile(String cacheData) {
        boolean success;

        StrictMode.ThreadPolicy pol = StrictMode.allowThreadDiskWrites();
        try {
            FileOutputStream fOut = null;
            try {
                fOut = new FileOutputStream(cacheFile);

                // Uses the charset named by strings[7].
                byte[] bytes = cacheData.getBytes(strings[7]);
                fOut.write(bytes, 0, bytes.length);
                fOut.flush();

                success = true;
            } catch (IOException e) {
                success = false;
            } finally {
                if (fOut != null) {
                    try {
                        fOut.close();
                    } catch (IOException ignore) {
                        // A failed close returns false from inside finally, even after a
                        // successful write.
                        return false;
                    }
                }
            }
        } finally {
            StrictMode.setThreadPolicy(pol);
        }

        return success;
    }

    /**
     * Needs a non-null cacheFile; the result of delete is ignored.
     */
    public synchronized void deleteCacheFile() {
        StrictMode.ThreadPolicy pol = StrictMode.allowThreadDiskWrites();
        try {
            cacheFile.delete();
        } finally {
            StrictMode.setThreadPolicy(pol);
        }
    }

    public synchronized boolean isEnabled() {
        return !this.inBlacklist && !this.disabled;
    }

    /**
     * Loads the set of device labels stored as a JSON array under the given key.
     *
     * @return The stored labels; empty if nothing is stored
     */
    private synchronized Set<String> loadIdSet(String key) {
        // A missing value gives an empty set. Unparsable JSON is logged and also gives an empty
        // set, while a failure on one element keeps the labels added before it.
        Set<String> ids = new HashSet<String>();

        final SettingsRegistry settingsRegistry = SettingsRegistry.getInstance();

        String listJson = settingsRegistry.getString(appContext, key, null);
        if (null != listJson) {
            try {
                JSONArray jsonIds = new JSONArray(listJson);
                for (int i = 0; i < jsonIds.length(); i++) {
                    ids.add(jsonIds.getString(i));
                }
            } catch (JSONException e) {
                SdkLog.error(TAG, strings[15], e);
            }
        }

        return ids;
    }

    /**
     * Goes through the shared SettingsRegistry, under this instance's lock.
     */
    private synchronized void saveValue(String key, String value) {
        final SettingsRegistry settingsRegistry = SettingsRegistry.getInstance();
        settingsRegistry.putString(appContext, key, value);
    }

    /**
     * A missing or non-array field gives an empty set. Each element is read in its own try, so one
     * bad element is logged and skipped while the rest are kept.
     */
    private static Set<String> parseIdSet(JSONObject settings, String field) {
        Set<String> idSet = new HashSet<String>();

        JSONArray jsonIds = settings.optJSONArray(field);
        if (null != jsonIds) {
            for (int i = 0; i < jsonIds.length(); i++) {
                try {
                    idSet.add(jsonIds.getString(i));
                } catch (JSONException e) {
                    SdkLog.error(TAG, strings[35], e);
                }
            }
        }

        return idSet;
    }

    /**
     * Sends up to three events, in this order: the cached config, the identity value, and the
     * blacklist exclusion.
     */
    public void flushPending(Environment environment) {
        if (cachedConfig != null) {
            Map<String, Object> pendingData = new HashMap<String, Object>();
            if (cachedConfig.getValue() != null && cachedConfig.getValue().length() > 0) {
                pendingData.put(strings[3], cachedConfig.getValue());
            }

            environment.getErrorReporter().recordEventWithData(ErrorCode.CACHED_CONFIG, pendingData);

            // Cleared after reporting so repeat calls do not report it again.
            cachedConfig = null;
        }

        if (cachedId != null && cachedId.length() != 0) {
            // Only register a measurement if we have an ID set, or we are blacklisted.
            Map<String, Object> pendingData = new HashMap<String, Object>();
            pendingData.put(strings[4], cachedId);

            environment.getErrorReporter().recordEventWithData(ErrorCode.DEVICE_EXCLUDED, pendingData);

            // With the branch flag clear, a reported identity ends the method. The blacklist event
            // below is then sent only when no identity was reported or the flag is set.
            if (Apptimize.branchFlag == 0) {
                return;
            }
        }

        if (this.inBlacklist) {
            environment.getErrorReporter().recordEvent(ErrorCode.DEVICE_EXCLUDED);
        }
    }

    /**
     * Passes each file in the config dir whose name starts with one of three prefixes to
     * CacheFiles.loadConfig, using the file name as the key. A null result from listFiles does
     * nothing.
     */
    public static void cleanupStaleFiles(Context appContext, Environment environment) {
        File cacheFolder = CacheFiles.getConfigDir(appContext);
        File[] staleFiles = cacheFolder.listFiles();
        if (null != staleFiles && staleFiles.length > 0) {
            for (File staleFile : staleFiles) {
                if (staleFile.getName().startsWith(strings[34])
                        || staleFile.getName().startsWith(strings[32])
                        || staleFile.getName().startsWith(strings[33])) {
                    CacheFiles.loadConfig(appContext, environment, staleFile.getName());
                }
            }
        }
    }

    /**
     * Text table indexed throughout the class, filled once in the static block below.
     */
    private static final String[] strings;

    static {
        final String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        // Has 39 slots, one per index from 0 to 38, the highest index used.
        final String[] s = new String[39];
        for (int index = 0; index < s.length; index++) {
            final char[] charArray = encoded[index].toCharArray();
            int n = 0;
            while (n < charArray.length) {
                int key;
                // Each character is XORed with a key chosen by its position modulo 5, cycling
                // through 78, 127, 16, 62 and 99. Position 7 gives 7 % 5 = 2 and uses key 16;
                // position 5 starts the cycle again with 78.
                switch (n % 5) {
                    case 0:
                        key = 78;
                        break;
                    case 1:
                        key = 127;
                        break;
                    case 2:
                        key = 16;
                        break;
                    case 3:
                        key = 62;
                        break;
                    default:
                        key = 99;
                        break;
                }
                charArray[n] = (char) (charArray[n] ^ key);
                n++;
            }
            // Interned so that equal entries share one instance.
            s[index] = new String(charArray).intern();
        }
        strings = s;
    }
}
