/*
 * A trie of Rule nodes keyed by gate Keys that is rebuilt from inputs and then walked level by
 * level. process adds each input's key path tagged with a new generation, then prunes branches no
 * input touched. match steps one level down: it expands to the children of the current rules,
 * keeps those whose gate matches a key, adds up a specificity score along the way and sorts them
 * with a MatchSpecificityComparator over those scores. The static interrupt flag is read once per
 * loop, and when set each loop stops after its first element.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RuleTrie {
    public static boolean interrupt;

    /**
     * Counter bumped by each process call; rules tagged with an older value are dropped.
     */
    private int generation;
    private List<Rule> rules;
    /**
     * Accumulated match depth per rule; null for a trie from create, which narrow treats as depth
     * 0.
     */
    private Map<Rule, Integer> specificities;

    private RuleTrie(List<Rule> rules, Map<Rule, Integer> specificities) {
        this.rules = rules;
        this.specificities = specificities;
        this.generation = 0;
    }

    private RuleTrie(List<Rule> rules) {
        this(rules, null);
    }

    public static RuleTrie create() {
        return new RuleTrie(new ArrayList<Rule>());
    }

    public boolean hasNoRules() {
        return rules.isEmpty();
    }

    public Integer getFirstId() {
        return hasNoRules() ? null : rules.get(0).getId();
    }

    /**
     * Only the entries of this level's rules, in rule order; entries held further down are not
     * included.
     */
    public List<Entry> getAllItems() {
        boolean interrupt = RuleTrie.interrupt;
        List<Entry> items = new ArrayList<Entry>();
        for (Rule r : rules) {
            items.addAll(r.getEntries());
            if (interrupt) break;
        }
        return items;
    }

    private <T extends Entry> List<T> filterByType(Class<T> type) {
        boolean interrupt = RuleTrie.interrupt;
        List<T> outputItems = new ArrayList<T>();
        for (Entry item : getAllItems()) {
            if (type.isInstance(item)) {
                outputItems.add(type.cast(item));
            }
            if (interrupt) break;
        }
        return outputItems;
    }

    public List<EnrollmentTrigger> getEnrollmentTriggers() {
        return filterByType(EnrollmentTrigger.class);
    }

    public List<EnrollmentName> getEnrollmentNames() {
        return filterByType(EnrollmentName.class);
    }

    final void addPath(List<Key> keys, List<Entry> entries, int start, int generation) {
        boolean interrupt = RuleTrie.interrupt;
        // Needs start below keys.size(). For keys [a, b, c] and start 0, a rule gated a passes [b,
        // c] on down; otherwise a new rule gated a is built with the path [b, c] below it.
        Key gate = keys.get(start);
        for (Rule r : this.rules) {
            if (r.getGate().equals(gate)) {
                r.addPath(keys, entries, start + 1, generation);
                return;
            }
            if (interrupt) break;
        }
        final List<Key> subKeys = keys.subList(start + 1, keys.size());
        rules.add(Rule.create(subKeys, entries, gate, generation));
    }

    private void addPathFrom(List<Key> keys, List<Entry> entries, int generation) {
        addPath(keys, entries, 0, generation);
    }

    boolean retainMatching(int generation) {
        boolean interrupt = RuleTrie.interrupt;
        List<Rule> retained = new ArrayList<Rule>();
        boolean added = false;
        for (Rule r : this.rules) {
            if (r.retainMatching(generation)) {
                retained.add(r);
                added = true;
            }
            if (interrupt) break;
        }
        this.rules = retained;
        return added;
    }

    public void process(List<Input> inputs) {
        boolean interrupt = RuleTrie.interrupt;
        // Paths re-added in this pass take the new generation, and Rule.addPath clears entries
        // left from an older one.
        ++generation;
        for (Input input : inputs) {
            addPathFrom(input.keys, input.values, generation);
            if (interrupt) break;
        }
        // Done after all inputs are added, so a branch shared by several inputs survives.
        retainMatching(generation);
        if (SdkLog.enabled) {
            RuleTrie.interrupt = !interrupt;
        }
    }

    public RuleTrie narrow(Key key, BindingContext bindings) {
        boolean interrupt = RuleTrie.interrupt;
        final List<Rule> retained = new ArrayList<Rule>();
        final Map<Rule, Integer> refinedSpecificities = new HashMap<Rule, Integer>();

        if (!rules.isEmpty()) {
            for (Rule r : rules) {
                final int initialDepth;
                if (specificities != null) {
                    initialDepth = specificities.get(r);
                } else {
                    initialDepth = 0;
                }
                int matchDepth = r.getGate().matchDepth(key, bindings);
                // a negative depth means no match
                if (matchDepth >= 0) {
                    retained.add(r);
                    // A rule that inherited specificity 2 and matches at depth 3 scores 5.
                    refinedSpecificities.put(r, initialDepth+matchDepth);
                }
                if (interrupt) break;
            }
            Collections.sort(retained, new MatchSpecificityComparator(this, refinedSpecificities));
        }
        return new RuleTrie(retained, refinedSpecificities);
    }

    private RuleTrie expand() {
        boolean interrupt = RuleTrie.interrupt;
        final List<Rule> expandedRules = new ArrayList<Rule>();
        final Map<Rule, Integer> newSpecificities = new HashMap<Rule, Integer>();
        if (!rules.isEmpty()) {
            for (Rule r : rules) {
                for (Rule expanded : r.goesTo().rules) {
                    expandedRules.add(expanded);
                    // This is what sets up the inheritance of specificities.
                    newSpecificities.put(expanded, specificities.get(r));
                    if (interrupt) break;
                }
                if (interrupt) break;
            }
        }
        return new RuleTrie(expandedRules, newSpecificities);
    }

    public RuleTrie match(Key key, BindingContext bindings) {
        // Expansion comes first, so the key is matched against the next level down, not against
        // the current rules.
        return expand().narrow(key, bindings);
    }

}
