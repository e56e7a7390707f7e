/*
 * Holds one experiment event built from JSON: its hide and show condition sets, id, variant id,
 * cycle, phase, title, variant name, config items and optional start time. fromJson reads the
 * fields, fills defaults for missing ones and calls the constructor, which sets the event id as
 * the experiment id on entries of detailed items. toJson writes the fields back, leaving out null
 * values, an empty item list, and a title or variant name equal to a fixed string. Hide conditions
 * act as the primary items and show conditions as the secondary items for the holder and rule
 * interfaces, and config items are exposed as rule children through an unmodifiable copy.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event implements PrimaryItemsHolder, Identifiable, Reportable {

    /**
     * Hide conditions back getPrimaryItems and getHideConditions, and show conditions back
     * getSecondaryItems and getShowConditions; toJson asks both sets to write their own fields.
     */
    private HideConditions hideConditions;
    private ShowConditions showConditions;
    private final long id;
    /**
     * Null when the JSON had no variant id or held -1.
     */
    private final Long variantId;
    /**
     * Cycle and phase are -1 when they are absent from the JSON.
     */
    private final int cycle;
    private final int phase;

    private String title;
    private String variantName;

    /**
     * Items from the first JSON array come before those from the second; the list is stored as
     * passed in, not copied.
     */
    private List<ConfigItem> items;

    /**
     * Null when the JSON had no start time or held -1.
     */
    private Long startTime;

    /**
     * Key names and fixed values used by fromJson and toJson; each is read by its index at one
     * fixed place.
     */
    private static final String[] strings = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode("") };

    public Event(HideConditions hideConditions, ShowConditions showConditions, long id, Long variantId,
            String title, String variantName, List<ConfigItem> items, Long startTime, int cycle,
            int phase) {
        int count = ConfigItem.instanceCount;
        this.hideConditions = hideConditions;
        this.showConditions = showConditions;
        this.id = id;
        this.variantId = variantId;
        this.title = title;
        this.variantName = variantName;
        this.items = items;
        this.startTime = startTime;
        this.cycle = cycle;
        this.phase = phase;

        // Entries inside a DetailedItem's details receive this event's id as their experiment id.
        for (ConfigItem item : items) {
            if (item instanceof DetailedItem) {
                Iterator iterator = ((DetailedItem) item).getDetails().entries.iterator();
                while (iterator.hasNext()) {
                    ((Entry) iterator.next()).setExperimentId(id);
                    if (count != 0) break;
                }
            }
            if (count != 0) break;
        }
    }

    public static Event fromJson(JSONObject json, Environment env) throws JSONException {
        int count = ConfigItem.instanceCount;
        HideConditions hideConditions = HideConditions.fromJson(json, env);
        ShowConditions showConditions = ShowConditions.fromJson(json, env);
        // getLong throws JSONException when the id is missing or not numeric, so an event without
        // an id fails to parse, while the optional fields below fall back to defaults instead.
        long id = json.getLong(strings[11]);
        int cycle = json.optInt(strings[17], -1);
        int phase = json.optInt(strings[20], -1);
        // An absent variant id reads as -1L and is stored as null, so a stored value of -1 cannot
        // be told apart from absence.
        Long variantId = json.optLong(strings[16], -1L);
        variantId = variantId == -1L ? null : variantId;
        // optString yields an empty string for a missing key, and that is replaced by the default
        // title string.
        String title = json.optString(strings[13]);
        if (title == null || "".equals(title)) {
            title = strings[12];
        }
        String variantName = json.optString(strings[19]);
        if (variantName == null || "".equals(variantName)) {
            variantName = strings[10];
        }
        List<ConfigItem> items = new ArrayList<ConfigItem>();
        // Both item arrays go into one list, the array under strings[15] first and the one under
        // strings[14] second; a missing array adds nothing.
        addItems(items, json, strings[15], env);
        addItems(items, json, strings[14], env);
        // Same rule as for the variant id: a missing start time reads as -1L and becomes null.
        Long startTime = json.optLong(strings[18], -1L);
        startTime = startTime == -1L ? null : startTime;
        Event event = new Event(hideConditions, showConditions, id, variantId, title, variantName, items, startTime,
                cycle, phase);
        if (SdkLog.enabled) {
            count++;
            ConfigItem.instanceCount = count;
        }
        return event;
    }

    private static  void addItems(List<ConfigItem> items, JSONObject json, String label,
            Environment env) throws JSONException {
        int count = ConfigItem.instanceCount;
        // optJSONArray returns null when the key is missing or not an array, and in that case
        // nothing is added.
        JSONArray itemsJson = json.optJSONArray(label);
        if (itemsJson != null) {
            for (int i = 0; i < itemsJson.length(); ++i) {
                // Each element must be a JSON object; otherwise getJSONObject throws
                // JSONException, which aborts the whole parse.
                items.add(ConfigItem.fromJson(itemsJson.getJSONObject(i), env));
                if (count != 0) return;
            }
        }
    }

    public JSONObject toJson() throws JSONException {
        int count = ConfigItem.instanceCount;
        JSONObject json = new JSONObject();
        // The condition sets write their own fields into the same object before the event's fields
        // go in.
        hideConditions.writeTo(json);
        showConditions.writeTo(json);
        json.put(strings[4], id);
        json.put(strings[1], cycle);
        json.put(strings[2], phase);
        // A null variant id is left out, which fromJson reads back as absent and turns into null
        // again.
        if (variantId != null) {
            json.put(strings[8], variantId);
        }
        // Title and variant name are written only when they differ from fixed strings, and title
        // must be non-null here, or equals throws NullPointerException.
        if (!title.equals(strings[9])) {
            json.put(strings[7], title);
        }
        if (!variantName.equals(strings[6])) {
            json.put(strings[0], variantName);
        }
        // An empty item list writes no array key at all, which fromJson reads back as no items.
        if (!items.isEmpty()) {
            JSONArray itemsJson = new JSONArray();
            for (ConfigItem item : items) {
                itemsJson.put(item.toJson());
                if (count != 0) break;
            }
            json.put(strings[5], itemsJson);
        }
        if (startTime != null) {
            json.put(strings[3], startTime);
        }
        return json;
    }

    public String getTitle() {
        return title;
    }

    public List<ConfigItem> getItems() {
        return items;
    }

    @Override
    public List<Condition> getPrimaryItems() {
        return hideConditions.getItems();
    }

    @Override
    public List<Condition> getSecondaryItems() {
        return showConditions.getItems();
    }

    @Override
    public Long getId() {
        return id;
    }

    /** @return the variant's start time, or null if it has none */
    public Long getStartTime() {
        return startTime;
    }

    public Long getVariantId() {
        return variantId;
    }

    public int getCycle() {
        return cycle;
    }

    /** @return the variant's phase, -1 for none */
    public int getPhase() {
        return phase;
    }

    public String getVariantName() {
        return variantName;
    }

    @Override
    public JSONArray toJsonPrimary(EvaluationContext context) {
        // Serializes only those hide conditions that match the given context.
        return Condition.toJsonArrayFor(Condition.filterMatching(getPrimaryItems(), context), context);
    }

    @Override
    public JSONArray toJsonSecondary(EvaluationContext context) {
        return Condition.toJsonArrayFor(Condition.filterNonMatching(getPrimaryItems(), context), context);
    }
    @Override
    public boolean accept(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<RuleSource> copyItems() {
        // A new list wrapped as unmodifiable, so callers of copyItems and getChildren cannot
        // change this event's items through it; later changes to the item list do not show up in a
        // copy already handed out.
        return Collections.unmodifiableList(new ArrayList<RuleSource>(this.getItems()));
    }

    @Override
    public List<Condition> getHideConditions() {
        return getPrimaryItems();
    }

    @Override
    public List<Condition> getShowConditions() {
        return getSecondaryItems();
    }

    @Override
    public boolean accept(RuleVisitor visitor) {
        // A RuleVisitor that is not a Visitor gets true without any visit; a Visitor goes through
        // visit(this) and its answer is returned.
        return !(visitor instanceof Visitor) || accept((Visitor) visitor);
    }

    @Override
    public List<RuleSource> getChildren() {
        return copyItems();
    }

    /** Decodes a string stored XOR-ed with a five-step key. */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 56;
                    break;
                case 3:
                    key = 91;
                    break;
                default:
                    key = 71;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
