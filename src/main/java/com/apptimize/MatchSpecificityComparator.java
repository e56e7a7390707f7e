/*
 * Orders rules by ascending specificity, looked up in the supplied map.
 */
package com.apptimize;

import java.util.Comparator;
import java.util.Map;

class MatchSpecificityComparator implements Comparator<Rule> {
    final RuleTrie ruleSet;
    final Map matchSpecificities;

    MatchSpecificityComparator(RuleTrie ruleSet, Map matchSpecificities) {
        this.ruleSet = ruleSet;
        this.matchSpecificities = matchSpecificities;
    }

    @Override
    public int compare(Rule a, Rule b) {
        // Each compared rule needs an Integer entry in the map; a missing one makes this throw
        // NullPointerException.
        return ((Integer)matchSpecificities.get(a)).compareTo((Integer)matchSpecificities.get(b));
    }

}
