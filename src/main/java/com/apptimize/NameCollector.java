/*
 * Collects event titles into a set, deciding for each event from the rule set and the resolver
 * whether to record it; every event is reported as handled.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

class NameCollector extends EventListener {
    private StateResolver resolver;
    private RuleSet ruleSet;
    private final Set<String> names;

    public NameCollector(StateResolver resolver, RuleSet ruleSet) {
        this.resolver = resolver;
        this.ruleSet = ruleSet;
        names = new HashSet<>();
    }

    /**
     * Returns the live field rather than a copy, so later events keep changing the set the caller
     * holds.
     */
    Set<String> getNames() {
        return names;
    }

    @Override
    public boolean onEvent(Event event) {
        // An active and forced rule set records the title and normally stops there, while an
        // active unforced one records nothing; otherwise the title is recorded only while the
        // resolver is disabled, and duplicates collapse in the set.
        if (ruleSet.isActive()) {
            if (ruleSet.isForced()) {
                names.add(event.getTitle());
                if (RuntimeFlags.stopEarly == 0) {
                    return true;
                }
            } else {
                return true;
            }
        }
        if (!resolver.isEnabled()) {
            names.add(event.getTitle());
        }
        return true;
    }
}
