/*
 * Filter that turns each RuleSource node into a RuleState by evaluating its hide and show
 * conditions against one fixed EvaluationContext. The enabled result also depends on the state the
 * filter already holds, read through isEnabled, which starts from RuleState.initial(). isEnabled,
 * isVisible and isTracked report fields of the most recent state.
 */
package com.apptimize;

import java.util.List;

public class StateResolver extends Filter<RuleSource, RuleState> {
    private final EvaluationContext context;

    public StateResolver(EvaluationContext context) {
        super(RuleSource.class, RuleState.initial());
        this.context = context;
    }

    @Override
    protected RuleState convert(RuleSource node) {
        // A null condition result counts as not hidden here, while allMatch counts it as failing.
        final boolean anyHidden = anyMatches(node.getHideConditions(), context);
        final boolean allVisible = allMatch(node.getShowConditions(), context);
        // Read before the new state is returned, so this is the previously held enabled flag,
        // treated as the parent's.
        final boolean parentEnabled = isEnabled();

        final boolean enabled
                // if any hidden, by definition disabled
                = !anyHidden
                // enabled when all show conditions hold and the enclosing node is enabled
                && (allVisible && parentEnabled);

        // With no hide conditions, an empty show list and an enabled parent, allMatch gives true,
        // so the result is ENABLED and SHOWN but NOT_VISIBLE, because the list is empty.
        return new RuleState(
                enabled ? EnabledState.ENABLED : EnabledState.DISABLED,
                anyHidden ? HiddenState.HIDDEN : HiddenState.SHOWN,
                // only a node that has show conditions is shown by them
                allVisible && !node.getShowConditions().isEmpty() ? VisibleState.VISIBLE : VisibleState.NOT_VISIBLE
        );
    }

    private static boolean anyMatches(List<Condition> conditions, EvaluationContext context) {
        for (Condition condition : conditions) {
            Boolean match = condition.evaluate(context);
            if (match != null && match) {
                return true;
            }
        }
        return false;
    }

    private static boolean allMatch(List<Condition> conditions, EvaluationContext context) {
        // A null list sets no show requirement, so it counts as all matching.
        if (conditions == null) {
            return true;
        }
        for (Condition condition : conditions) {
            Boolean match = condition.evaluate(context);
            if (match == null || !match) {
                return false;
            }
        }
        return true;
    }

    public boolean isEnabled() {
        return getValue().enabled;
    }

    public boolean isVisible() {
        return getValue().visible;
    }

    public boolean isTracked() {
        return getValue().tracked;
    }
}
