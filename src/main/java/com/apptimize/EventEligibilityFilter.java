/*
 * Decides for each rule source whether it is eligible and returns a Boolean. An event override in
 * the rule set settles the result for Event nodes at once. Otherwise the result starts at the
 * default value and becomes false when the resolver is not visible or when an SdkEvent is out of
 * range, then becomes true when the node is tracked or the rule set is forced.
 */
package com.apptimize;

class EventEligibilityFilter extends Filter<RuleSource, Boolean> {

    private StateResolver resolver;
    private VariantRangeMatcher rangeMatcher;

    private RuleSet ruleSet;

    public EventEligibilityFilter(StateResolver resolver, VariantRangeMatcher rangeMatcher, RuleSet ruleSet) {
        super(RuleSource.class, true);
        this.resolver = resolver;
        this.rangeMatcher = rangeMatcher;
        this.ruleSet = ruleSet;
    }

    public boolean isEnabled() {
        return getValue();
    }

    @Override
    protected Boolean convert(RuleSource node) {

        // The override returns before every later check, so tracking or forcing cannot change an
        // Event's result while an override is set.
        if (this.ruleSet.hasEventOverride() && node instanceof Event) {
            return this.ruleSet.getEventOverride();
        }

        boolean eligible = this.getDefaultValue();

        if (!this.resolver.isVisible()) {
          eligible = false;
        }

        if (node instanceof SdkEvent) {
          if (!this.rangeMatcher.isInRange()) {
              eligible = false;
          }
        }

        // These checks come last so they win over both false cases above; for example, a source
        // that is not visible but is tracked yields true.
        if (this.resolver.isTracked()) {
          eligible = true;
        }

        if (this.ruleSet.isForced()) {
          eligible = true;
        }
        return eligible;
    }
}
