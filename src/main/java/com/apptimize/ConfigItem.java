/*
 * Models one configuration item that can turn itself into a JSON object and be rebuilt from one,
 * together with its hide and show condition lists. fromJson reads a type string, builds both
 * condition sets, and passes the JSON to the factory for the matching subtype. When the type is
 * unknown or parsing fails, it falls back to a RawConfig that keeps the input. toJson works the
 * other way: the base class writes the conditions and type, then lets the subclass add its own
 * fields. The class also joins and reorders name strings, and all its fixed strings come from a
 * table filled once when the class loads.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as a leaf in the rule-source tree: a visitor sees the item itself, and the item reports no
 * children.
 */
public abstract class ConfigItem implements ConfigElement, RuleSource {

    /**
     * Both condition holders are set only in the constructor and are dereferenced by the getters
     * and by toJson, so a null passed in shows up there.
     */
    private HideConditions hideConditions;
    private ShowConditions showConditions;

    public static int instanceCount;

    ConfigItem(HideConditions hideConditions, ShowConditions showConditions) {
        this.hideConditions = hideConditions;
        this.showConditions = showConditions;
    }

    /**
     * Called by toJson after the shared conditions and the type are already in the object, so a
     * subclass adds only its own keys.
     */
    protected abstract void writeFields(JSONObject json);

    /**
     * @return the type name written into this item's JSON
     */
    public abstract String getType();

    /**
     * The default is a no-op; subclasses that hold filterable content can override it.
     */
    public void applyFilters(List<ElementFilter> filters) {
        // does nothing by default
    }

    @Override
    public List<Condition> getHideConditions() {
        return hideConditions.getItems();
    }

    @Override
    public List<Condition> getShowConditions() {
        return showConditions.getItems();
    }

    @Override
    public boolean accept(RuleVisitor visitor) {
        // Double dispatch: the visitor's overload for this item runs, and its boolean result is
        // returned unchanged.
        return visitor.visit(this);
    }

    @Override
    public List<RuleSource> getChildren() {
        // Items have no child sources, so traversal stops here; the returned list is immutable.
        return Collections.emptyList();
    }

    public JSONObject toJson() throws JSONException {
        // A raw item returns the JSON it was built from, so unknown types round-trip without
        // change.
        if (this instanceof RawConfig) {
            return ((RawConfig) this).getJson();
        }

        JSONObject json = new JSONObject();

        // Conditions go in first and the type next; since writeFields runs last, a subclass key
        // with the same name would replace them.
        hideConditions.writeTo(json);
        showConditions.writeTo(json);
        json.put(keys[19], getType());

        writeFields(json);

        return json;
    }

    static final String simpleClassName = ConfigItem.class.getSimpleName();

    public static ConfigItem fromJson(JSONObject json, Environment environment) {
        try {
            // A missing type key throws JSONException, which the catch below turns into a raw
            // item.
            String configType = json.getString(keys[18]);

            HideConditions hideConditions = HideConditions.fromJson(json, environment);
            ShowConditions showConditions = ShowConditions.fromJson(json, environment);

            // Each branch compares the type with a fixed table entry, so changing the table order
            // changes which factory a type reaches.
            if (keys[9].equals(configType)) {
                // Builds the method info directly from two string fields, with its boolean flag
                // fixed to false.
                return new TestMethodInfo(json.getString(keys[16]), json.getString(keys[15]),
                        false, hideConditions, showConditions);

            } else if (keys[13].equals(configType)) {
                return ToggleItem.fromJson(json, hideConditions, showConditions);

            } else if (keys[8].equals(configType)) {
                return ValueItem.fromJson(json, hideConditions, showConditions);

            } else if (keys[7].equals(configType)) {
                return RangeItem.fromJson(json, hideConditions, showConditions);

            } else if (keys[6].equals(configType)) {
                return ColorItem.fromJson(json, hideConditions, showConditions);

            } else if (keys[11].equals(configType)) {
                return TextItem.fromJson(json, hideConditions, showConditions);

            } else if (keys[12].equals(configType)) {
                return ImageItem.fromJson(json, hideConditions, showConditions);

            } else if (keys[14].equals(configType)) {
                return new ListFilter(ElementFilter.listFromJson(json), hideConditions, showConditions);
            } else {
                // we have no handler for this config type
                SdkLog.info(simpleClassName, keys[10] + json);
                return new RawConfig(json, null);
            }
        } catch (JSONException e) {
            // Any JSONException from the condition parsers or from a subtype factory lands here,
            // so one bad item becomes a raw item instead of failing the whole load.
            SdkLog.info(simpleClassName, keys[17] + json + " " + e);
            return new RawConfig(json, null);
        }
    }

    /**
     * Joins a name, an optional class name and a focus string into one string.
     *
     * @param variantName  The name to be joined
     * @param objectClass  The class name, may be null
     * @param objectFocus  The focus string
     * @return A string that includes all these parts
     */
    public static String joinParts(String variantName, String objectClass, String objectFocus) {
        // A null class name is left out entirely, so the result is the name followed directly by
        // the focus string.
        if (objectClass != null) {
            return variantName + "" + objectClass
                    + "" + objectFocus;
        } else {
            return variantName + "" + objectFocus;
        }
    }

    /**
     * Splits a name into its parts and joins them again in another order.
     * A name that does not split is returned unchanged.
     */
    public static String reorderName(String name) {
        // The limit of 2 keeps everything after the first separator intact in titleParts[1].
        String[] titleParts = name.split("", 2);
        if (titleParts.length > 1) {
            String[] classParts = titleParts[0].split("", 2);
            // When the leading part also splits, the result depends on whether its first piece
            // equals a table entry; otherwise the leading part is appended whole.
            if (classParts.length >= 2) {
                if (classParts[0].equals(keys[2])) {
                    return titleParts[1] + keys[3] + classParts[1] + "";
                } else {
                    return titleParts[1] + keys[0] + classParts[0] + keys[5] + classParts[1] + "";
                }
            } else {
                return titleParts[1] + keys[1] + titleParts[0];
            }
        } else {
            // Input that does not split is logged and returned unchanged.
            SdkLog.warn(simpleClassName, keys[4]);
            return name;
        }
    }

    ///////////////// static strings /////////////////

    private static final String[] keys;

    static {
        // Decoded once during class initialization; the indexes used throughout the class refer to
        // positions in this array.
        String[] encoded = {
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            decoded[n] = decode(encoded[n]);
        }
        keys = decoded;
    }

    // XORs each character with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            chars[index] = (char) (chars[index] ^ keyAt(index));
        }
        // Interning makes each decoded value the canonical instance, so equal results share one
        // object.
        return new String(chars).intern();
    }

    /**
     * Picks the key by position modulo 5, so index 7 falls to case 2 and gets 60.
     */
    private static int keyAt(int i) {
        switch (i % 5) {
            case 0:
                return 71;
            case 1:
                return 94;
            case 2:
                return 60;
            case 3:
                return 121;
            default:
                return 76;
        }
    }
}
