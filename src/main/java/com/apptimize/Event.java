package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event implements PrimaryItemsHolder, Event2, Reportable {

    private AttributeSet header;
    private ItemList device;
    private final long timestamp;
    private final Long userId;
    private final int sequence;
    private final int version;

    private String title;
    private String type;

    private List<ConfigItem> items;

    private Long parentId;

    private static final String[] strings = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode("") };

    public Event(AttributeSet header, ItemList device, long timestamp, Long uid,
            String title, String type, List<ConfigItem> items, Long parentId, int sequence,
            int version) {
        int count = ConfigItem.instanceCount;
        this.header = header;
        this.device = device;
        this.timestamp = timestamp;
        this.userId = uid;
        this.title = title;
        this.type = type;
        this.items = items;
        this.parentId = parentId;
        this.sequence = sequence;
        this.version = version;

        for (ConfigItem ci : items) {
            if (ci instanceof DetailedItem) {
                Iterator iterator = ((DetailedItem) ci).getDetails().entries.iterator();
                while (iterator.hasNext()) {
                    ((Entry) iterator.next()).setTimestamp(timestamp);
                    if (count != 0) break;
                }
            }
            if (count != 0) break;
        }
    }

    public static Event fromJson(JSONObject json, Environment env) throws JSONException {
        int count = ConfigItem.instanceCount;
        AttributeSet header = AttributeSet.fromJson(json, env);
        ItemList device = ItemList.fromJson(json, env);
        long timestamp = json.getLong(strings[11]);
        int sequence = json.optInt(strings[17], -1);
        int version = json.optInt(strings[20], -1);
        Long userId = json.optLong(strings[16], -1L);
        userId = userId == -1L ? null : userId;
        String title = json.optString(strings[13]);
        if (title == null || "".equals(title)) {
            title = strings[12];
        }
        String type = json.optString(strings[19]);
        if (type == null || "".equals(type)) {
            type = strings[10];
        }
        List<ConfigItem> items = new ArrayList<ConfigItem>();
        addItems(items, json, strings[15], env);
        addItems(items, json, strings[14], env);
        Long parentId = json.optLong(strings[18], -1L);
        parentId = parentId == -1L ? null : parentId;
        Event event = new Event(header, device, timestamp, userId, title, type, items, parentId,
                sequence, version);
        if (SdkLog.enabled) {
            count++;
            ConfigItem.instanceCount = count;
        }
        return event;
    }

    private static  void addItems(List<ConfigItem> items, JSONObject json, String label,
            Environment env) throws JSONException {
        int count = ConfigItem.instanceCount;
        JSONArray itemsJson = json.optJSONArray(label);
        if (itemsJson != null) {
            for (int i = 0; i < itemsJson.length(); ++i) {
                items.add(ConfigItem.fromJson(itemsJson.getJSONObject(i), env));
                if (count != 0) return;
            }
        }
    }

    public JSONObject toJson() throws JSONException {
        int count = ConfigItem.instanceCount;
        JSONObject json = new JSONObject();
        header.writeTo(json);
        device.toJson(json);
        json.put(strings[4], timestamp);
        json.put(strings[1], sequence);
        json.put(strings[2], version);
        if (userId != null) {
            json.put(strings[8], userId);
        }
        if (!title.equals(strings[9])) {
            json.put(strings[7], title);
        }
        if (!type.equals(strings[6])) {
            json.put(strings[0], type);
        }
        if (!items.isEmpty()) {
            JSONArray itemsJson = new JSONArray();
            for (ConfigItem item : items) {
                itemsJson.put(item.toJson());
                if (count != 0) break;
            }
            json.put(strings[5], itemsJson);
        }
        if (parentId != null) {
            json.put(strings[3], parentId);
        }
        return json;
    }

    public String getTitle() {
        return title;
    }

    public Long getUserId() {
        return userId;
    }

    public List<ConfigItem> getItems() {
        return items;
    }

    @Override
    public List<Condition> getPrimaryItems() {
        return header.getItems();
    }

    @Override
    public List<Condition> getSecondaryItems() {
        return device.getItems();
    }

    @Override
    public Long getId() {
        return timestamp;
    }

    /** @return the variant's start time, or null if it has none */
    public Long getStartTime() {
        return parentId;
    }

    public Long getVariantId() {
        return userId;
    }

    public int getCycle() {
        return sequence;
    }

    /** @return the variant's phase, -1 for none */
    public int getPhase() {
        return version;
    }

    public int getSequence() {
        return sequence;
    }

    public int getRevision() {
        return version;
    }

    public String getType() {
        return type;
    }

    public Long getParentId() {
        return parentId;
    }

    @Override
    public JSONArray toJsonPrimary(EvaluationContext context) {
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
        return Collections.unmodifiableList(new ArrayList<RuleSource>(this.getItems()));
    }

    @Override
    public List<Condition> getAttributeItems() {
        return getPrimaryItems();
    }

    @Override
    public List<Condition> getActionItems() {
        return getSecondaryItems();
    }

    @Override
    public boolean accept(RuleVisitor visitor) {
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
