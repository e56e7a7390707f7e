package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility for creating a new Settings instance by merging or starting from
 * a reference instance with overridden values.
 */
public class SettingsBuilder {
    private Long firstSeen;
    private Long lastSeen;
    private Long count;
    private Long duration;

    private List<String> tags;
    private List<String> names;
    private List<String> ids;
    private List<String> values;
    private Map<String, String> attributes;

    private final static String attributeKey = decode("");

    /**
     * Create a new SettingsBuilder based on existing settings.
     * @param settings source Settings to copy initial values from
     */
    public SettingsBuilder(Settings settings) {
        firstSeen = settings.firstSeen;
        lastSeen = settings.lastSeen;
        count = settings.count;
        duration = settings.duration;
        tags = settings.tags;
        names = settings.names;
        ids = settings.ids;
        values = settings.values;
        attributes = settings.attributes;
    }

    /**
     * Create a new SettingsBuilder using the default settings.
     */
    public static SettingsBuilder defaults() {
        return new SettingsBuilder(Settings.DEFAULT);
    }

    /**
     * Set each field in the SettingsBuilder to the value of the nonnull fields in
     * argument. This allows "layering" of setting parameters when used in conjunction with
     * defaults().
     * @param filters argument whose nonnull values will be merged into SettingsBuilder
     */
    public SettingsBuilder merge(final Settings filters) {
        if (filters == null) {
            return this;
        }

        if (filters.firstSeen != null) {
            firstSeen = filters.firstSeen;
        }

        if (filters.lastSeen != null) {
            lastSeen = filters.lastSeen;
        }

        if (filters.count != null) {
            count = filters.count;
        }

        if (filters.duration != null) {
            duration = filters.duration;
        }

        if (filters.tags != null) {
            tags = filters.tags;
        }

        if (filters.names != null) {
            names = filters.names;
        }

        if (filters.ids != null) {
            ids = filters.ids;
        }

        if (filters.values != null) {
            values = filters.values;
        }

        if (filters.attributes != null) {
            attributes = filters.attributes;
        }

        return this;
    }

    /**
     * Put the given value under the fixed attribute key into a copy of the attributes.
     * A null value is ignored.
     *
     * @param value the attribute value
     * @return this SettingsBuilder
     */
    public SettingsBuilder withAttribute(final String value) {
        if (value != null) {
            final Map<String, String> map = new HashMap<String, String>(attributes);
            map.put(attributeKey, value);
            attributes = map;
        }
        return this;
    }

    /**
     * @return The newly constructed Settings
     */
    public Settings build() {
        return new Settings(
                firstSeen,
                lastSeen,
                count,
                duration,
                tags,
                names,
                ids,
                values,
                attributes);
    }

    /** Decodes a string stored XOR-ed with a five-step key. */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 37;
                    break;
                case 1:
                    key = 37;
                    break;
                case 2:
                    key = 120;
                    break;
                case 3:
                    key = 127;
                    break;
                default:
                    key = 51;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
