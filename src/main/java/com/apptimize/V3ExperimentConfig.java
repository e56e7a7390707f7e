/*
 * Parses a version-3 experiment config from JSON and writes it back out. The constructor reads the
 * version, name, weight, tags, actions and optional conditions, and rejects any malformed field
 * with a ConfigException; toJson writes the same fields back. Every key comes from the static
 * strings table, which is filled when the class initializes, before any constructor runs.
 * getDependencies walks the parsed actions and gathers the Inputs of each SessionState found in
 * SessionStateGroup children. The getters return tags and actions as read-only views.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class V3ExperimentConfig extends ExperimentConfig {

    private final List<Action> actions = new ArrayList<Action>();
    private final List<Condition> conditions;
    private final String name;
    private final List<String> tags = new ArrayList<String>();
    private final int version;
    private final int weight;

    /**
     * All failures leave through rethrow unchanged, including a JSONException from a missing key
     * and the ConfigException thrown here, so callers see the original exception type rather than
     * a wrapper.
     */
    protected V3ExperimentConfig(final JSONObject src, final Environment env) {
        try {
            this.version = src.getInt(strings[10]);
            // Only version 3 is accepted; any other number goes straight to the ConfigException in
            // the else branch, and no other field is read.
            if (this.version == 3) {
                this.name = src.getString(strings[14]);
                // getString throws on a missing key, so this check is what catches a name that is
                // present but empty.
                if (this.name == null || "".equals(this.name)) {
                    throw new ConfigException(strings[9]);
                }
                this.weight = src.getInt(strings[18]);
                final JSONArray tagsSrc = src.getJSONArray(strings[11]);
                // Each tag must be non-empty, and there must be at least one: an empty JSON array
                // passes this loop and then fails the size check below.
                for(int i = 0; i != tagsSrc.length(); ++i) {
                    final String tag = tagsSrc.getString(i);
                    if (tag == null || "".equals(tag)) {
                        throw new ConfigException(strings[17]);
                    }
                    this.tags.add(tag);
                }
                if (this.tags.size() == 0) {
                    throw new ConfigException(strings[13]);
                }
                // Both calls append to the same list: the first key must exist, while the second
                // array is read only when the tested key is present, and its entries follow the
                // first ones in order.
                loadActions(this.actions, src, strings[16], env);
                if (src.has(strings[6])) {
                    loadActions(this.actions, src, strings[8], env);
                }
                // Conditions default to an empty list, so toJson and other readers never meet null
                // when the source has no conditions.
                this.conditions = new ArrayList<Condition>();
                if (src.has(strings[12])) {
                    final JSONArray conditionsSrc = src.getJSONArray(strings[7]);
                    for(int i = 0; i < conditionsSrc.length(); ++i) {
                        this.conditions.add(Condition.fromJson(conditionsSrc.getJSONObject(i), env));
                    }
                }
            } else {
                throw new ConfigException(strings[15]);
            }
        } catch (Throwable thrown) {
            // The throw in front of rethrow tells the compiler this path never completes normally,
            // although rethrow itself already throws.
            throw rethrow(thrown);
        }
    }

    /**
     * Appends rather than replaces, so two calls with different keys build one combined list; a
     * missing key raises JSONException, which the constructor passes on.
     */
    private static void loadActions(final List<Action> actions, final JSONObject src, final String actionKey, final Environment env) throws JSONException {
        final JSONArray actionsSrc = src.getJSONArray(actionKey);
        for (int i = 0; i != actionsSrc.length(); ++i) {
            actions.add(Action.fromJson(actionsSrc.getJSONObject(i), env));
        }
    }

    public static V3ExperimentConfig fromJson(final JSONObject src, final Environment env) {
        return new V3ExperimentConfig(src, env);
    }

    @Override
    public JSONObject toJson() {
        try {
        final JSONObject json = new JSONObject();
        json.put(strings[2], this.version);
        json.put(strings[0], this.name);
        json.put(strings[1], this.weight);
        final JSONArray tagsJson = new JSONArray();
        for (String tag : this.tags) {
            tagsJson.put(tag);
        }
        json.put(strings[4], tagsJson);
        final JSONArray actionsJson = new JSONArray();
        for (Action action : this.actions) {
            actionsJson.put(action.toJson());
        }
        json.put(strings[5], actionsJson);
        final JSONArray conditionsJson = new JSONArray();
        for (Condition condition : this.conditions) {
            conditionsJson.put(condition.toJson());
        }
        json.put(strings[3], conditionsJson);
        return json;
        } catch (JSONException thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public List<Input> getDependencies() {
        final List<Input> deps = new ArrayList<Input>();
        // get dependencies from all the actions
        for (Action action : getActions()) {
            for (Flags actionChild : action.getItems()) {

                if (actionChild instanceof SessionStateGroup) {
                    final SessionStateGroup group = (SessionStateGroup) actionChild;
                    for (SessionState state : group.getItems()) {
                        deps.addAll(state.dependencies.inputs);
                    }
                }
            }
            final Flags child = action.getSingle();
            if (child instanceof SessionStateGroup) {
                final SessionStateGroup group = (SessionStateGroup) child;
                for (SessionState state : group.getItems()) {
                    deps.addAll(state.dependencies.inputs);
                }
            }
        }
        // conditions have no Inputs to prefetch: only the actions' states carry dependencies
        return deps;
    }

    @Override
    public int getWeight() {
        return this.weight;
    }

    @Override
    public List<String> getTags() {
        // The returned list is a read-only view over the live list.
        return Collections.unmodifiableList(this.tags);
    }

    public List<Action> getActions() {
        return Collections.unmodifiableList(this.actions);
    }

    // Throws the given throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any Throwable, checked or not, is thrown as it
        // is, and callers need not declare checked ones.
        throw (T) thrown;
    }

    /**
     * Entries are read by position throughout the class, so reordering them changes which key each
     * read and write uses.
     */
    private static final String[] strings = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
    };

    // Reverses the XOR obfuscation applied to the string constants
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            final int mask;
            switch (i % 5) {
                case 0:
                    mask = 127;
                    break;
                case 1:
                    mask = 43;
                    break;
                case 2:
                    mask = 117;
                    break;
                case 3:
                    mask = 41;
                    break;
                default:
                    mask = 46;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}
