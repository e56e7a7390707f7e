/*
 * Keeps a list of registered settings, each pairing a parser with a callback that names its
 * storage key and holds its value. loadFromStorage reads every registered key through a cursor,
 * then parses each string and passes the result to its callback. persistSettings works the other
 * way: it copies callback values under syncLock, then writes or removes each key in one committed
 * batch. scheduleSave and saveSoon schedule a task that the constructor builds around this store.
 * Settings must be registered before loading, since only entries present at that moment receive
 * values.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsStore {
    private final String logTag;
    private final StoreProvider storageProvider;
    private final EventTarget syncLock;
    /**
     * Entries are only appended; two entries with the same key share one slot in the maps that
     * load and persist build.
     */
    private List<SettingEntry<?>> entries;
    /**
     * Once disable sets this, load and persist do nothing; removeKey and scheduleSave do not check
     * it.
     */
    private boolean disabled;
    private Environment environment;
    private final Scheduler flushScheduler;

    public static Setting<JSONArray> jsonArraySetting;
    public static Setting<JSONObject> jsonObjectSetting;
    public static Setting<Long> longSetting;

    private static final String[] messages;

    static {
        String[] encoded = { "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            decoded[n] = decode(encoded[n]);
        }
        messages = decoded;
        // The three shared parser instances are created after the message table, in the same class
        // initialization.
        jsonObjectSetting = new JsonObjectParser();
        jsonArraySetting = new JsonArrayParser();
        longSetting = new LongSetting();
    }

    // XORs each character with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            chars[index] = (char) (chars[index] ^ keyAt(index));
            index++;
        }
        return new String(chars).intern();
    }

    private static int keyAt(int index) {
        switch (index % 5) {
            case 0:
                return 86;
            case 1:
                return 119;
            case 2:
                return 32;
            case 3:
                return 8;
            default:
                return 14;
        }
    }

    /**
     * Appends to the end of the list without checking for an existing key.
     */
    public <T> void registerSetting(Setting<T> setting, SettingCallback<T> callback) {
        SettingEntry<T> entry = new SettingEntry<T>();
        entry.setting = setting;
        entry.callback = callback;
        entries.add(entry);
    }

    public void loadFromStorage() {
        if (!disabled) {
            Map<String, String> settingToValue = new HashMap<String, String>();

            // Disk access is relaxed only for the read, and the outer finally restores the
            // previous policy even if the cursor throws.
            StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
            try {
                StorageCursor cursor = storageProvider.getStore().openCursor();
                try {
                    for (SettingEntry<?> entry : entries) {
                        settingToValue.put(entry.callback.getKey(), cursor.getString(entry.callback.getKey()));
                    }
                    cursor.flush();
                } finally {
                    cursor.reset();
                }
            } finally {
                StrictMode.setThreadPolicy(oldPolicy);
            }

            // Callbacks run only after the cursor is reset and the old thread policy is back, so
            // their work happens outside the relaxed disk window.
            for (SettingEntry<?> entry : entries) {
                applyValue(settingToValue.get(entry.callback.getKey()), entry);
            }
        }
    }

    private <T> void applyValue(String value, SettingEntry<T> entry) {
        try {
            T parsed = null;
            // A missing value skips parsing and passes null to the callback.
            if (value != null) {
                parsed = entry.setting.parse(value);
            }
            entry.callback.setValue(parsed);
        } catch (JSONException e) {
            SdkLog.error(logTag, messages[0] + entry.callback.getKey(), e);
        } catch (NumberFormatException e) {
            SdkLog.error(logTag, messages[1] + entry.callback.getKey(), e);
        }
    }

    final void persistSettings() {
        if (!disabled) {
            // The whole save is skipped when persistence is off in the environment settings.
            if (environment.getSettings().isPersistEnabled() == false) {
                return;
            }

            Map<String, String> values = new HashMap<String, String>();
            // Values are copied into the map under the lock and written to storage after it is
            // released, so storage I/O does not hold syncLock.
            synchronized (syncLock) {
                for (SettingEntry<?> entry : entries) {
                    // A cleared entry maps to null, which the write loop turns into a removal.
                    if (entry.callback.isCleared()) {
                        values.put(entry.callback.getKey(), null);
                        continue;
                    }

                    try {
                        Object value = entry.callback.getValue();
                        if (value != null) {
                            values.put(entry.callback.getKey(), value.toString());
                        } else {
                            values.put(entry.callback.getKey(), null);
                        }
                    } catch (JSONException e) {
                        SdkLog.error(logTag, messages[2] + entry.callback.getKey(), e);
                        environment.getSessionRegistry().post(EventType.SETTING_SAVE_FAILED,
                                new SettingSaveFailure(this, entry, e));
                    }
                }
            }

            StorageWriter editor = storageProvider.getStore().openWriter();
            try {
                for (Map.Entry<String, String> entry : values.entrySet()) {
                    if (entry.getValue() != null) {
                        editor.put(entry.getKey(), entry.getValue());
                    } else {
                        editor.remove(entry.getKey());
                    }
                }
                // reset runs only after a successful commit; if put, remove or commit throws,
                // syncLock is not reset, though the writer is still closed.
                editor.commit();

                syncLock.reset();
            } finally {
                editor.close();
            }
        }
    }

    /**
     * Removes a key from storage.
     *
     * @param key - the key to be removed
     */
    public void removeKey(String key) {
        // Unlike persistSettings, this ignores the disabled flag and checks only the persistence
        // setting.
        if (!environment.getSettings().isPersistEnabled()) {
            return;
        }

        StorageWriter editor = storageProvider.getStore().openWriter();
        try {
            editor.remove(key);
            editor.commit();
        } finally {
            editor.close();
        }
    }

    public void scheduleSave(long delay) {
        if (environment.getSettings().isPersistEnabled()) {
            // Does nothing when persistence is off, so no task is scheduled.
            flushScheduler.schedule(delay);
        }
    }

    public void saveSoon() {
        // Passes a fixed delay of 2000 to scheduleSave.
        scheduleSave(2000);
    }

    public void disable() {
        disabled = true;
    }

    public SettingsStore(EventTarget syncLock, StoreProvider storageProvider, Environment environment) {
        this.logTag = SettingsStore.class.getSimpleName();
        this.entries = new ArrayList<SettingEntry<?>>();
        this.disabled = false;

        this.syncLock = syncLock;
        this.storageProvider = storageProvider;
        this.environment = environment;

        // The environment must already provide a task factory, since the scheduler is created here
        // around this store.
        this.flushScheduler = environment.getTaskFactory().newTask(new ActionRunnable(this));
    }

}
