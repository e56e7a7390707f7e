/*
 * Writes one fixed string value under one fixed key into a preferences editor without reading the
 * source preferences; committing the edit is left to the caller.
 */
package com.apptimize;

import android.content.SharedPreferences;

class StringPreferenceWriter implements PreferenceWriter {
    final String key;
    final String value;
    final SettingsRegistry registry;

    StringPreferenceWriter(SettingsRegistry registry, String key, String value) {
        this.registry = registry;
        this.key = key;
        this.value = value;
    }

    @Override
    public void writeTo(SharedPreferences source, SharedPreferences.Editor dest) {
        dest.putString(key, value);
    }
}
