package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RuleSet2 {
    public static boolean interrupt;

    private int generation;
    private List<Rule> rules;
    private Map<Rule, Integer> specificities;

    private RuleSet2(List<Rule> rules, Map<Rule, Integer> specificities) {
        this.rules = rules;
        this.specificities = specificities;
        this.generation = 0;
    }

    private RuleSet2(List<Rule> rules) {
        this(rules, null);
    }

    public static RuleSet2 create() {
        return new RuleSet2(new ArrayList<Rule>());
    }

    public boolean hasNoRules() {
        return rules.isEmpty();
    }

    public Integer getFirstId() {
        return hasNoRules() ? null : rules.get(0).getId();
    }

    public List<Entry> getAllItems() {
        boolean interrupt = RuleSet2.interrupt;
        List<Entry> items = new ArrayList<Entry>();
        for (Rule r : rules) {
            items.addAll(r.getEntries());
            if (interrupt) break;
        }
        return items;
    }

    private <T extends Entry> List<T> filterByType(Class<T> t) {
        boolean interrupt = RuleSet2.interrupt;
        List<T> outputItems = new ArrayList<T>();
        for (Entry item : getAllItems()) {
            if (t.isInstance(item)) {
                outputItems.add(t.cast(item));
            }
            if (interrupt) break;
        }
        return outputItems;
    }

    public List<JcItem> getJcs() {
        return filterByType(JcItem.class);
    }

    public List<JkItem> getJks() {
        return filterByType(JkItem.class);
    }

    final void addPath(List<Key> keys, List<Entry> entries, int start, int generation) {
        boolean interrupt = RuleSet2.interrupt;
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
        boolean interrupt = RuleSet2.interrupt;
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
        boolean interrupt = RuleSet2.interrupt;
        ++generation;
        for (Input input : inputs) {
            addPathFrom(input.keys, input.values, generation);
            if (interrupt) break;
        }
        retainMatching(generation);
        if (SdkLog.enabled) {
            RuleSet2.interrupt = !interrupt;
        }
    }

    public RuleSet2 narrow(Key key, BindingContext bindings) {
        boolean interrupt = RuleSet2.interrupt;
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
                    refinedSpecificities.put(r, initialDepth+matchDepth);
                }
                if (interrupt) break;
            }
            Collections.sort(retained, new MatchSpecificityComparator(this, refinedSpecificities));
        }
        return new RuleSet2(retained, refinedSpecificities);
    }

    private RuleSet2 expand() {
        boolean interrupt = RuleSet2.interrupt;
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
        return new RuleSet2(expandedRules, newSpecificities);
    }

    public RuleSet2 match(Key key, BindingContext bindings) {
        return expand().narrow(key, bindings);
    }

}
