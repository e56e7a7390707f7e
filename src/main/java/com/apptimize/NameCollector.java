package com.apptimize;

import java.util.HashSet;
import java.util.Set;

class NameCollector extends EventListener {
    private StateResolver gate;
    private RuleSet checker;
    private final Set<String> names;

    public NameCollector(StateResolver gate, RuleSet checker) {
        this.gate = gate;
        this.checker = checker;
        names = new HashSet<>();
    }

    Set<String> getNames() {
        return names;
    }

    @Override
    public boolean onEvent(Event event) {
        if (checker.isActive()) {
            if (checker.isSatisfied()) {
                names.add(event.getTitle());
                if (RuntimeFlags.stopEarly == 0) {
                    return true;
                }
            } else {
                return true;
            }
        }
        if (!gate.isEnabled()) {
            names.add(event.getTitle());
        }
        return true;
    }
}
