package com.apptimize;

class EventEligibilityFilter extends Filter<RuleSource, Boolean> {

    private StateResolver eligibility;
    private VariantRangeMatcher flagSource;

    private RuleSet ruleSet;

    public EventEligibilityFilter(StateResolver eligibility, VariantRangeMatcher flagSource, RuleSet ruleSet) {
        super(RuleSource.class, true);
        this.eligibility = eligibility;
        this.flagSource = flagSource;
        this.ruleSet = ruleSet;
    }

    public boolean isEnabled() {
        return getValue();
    }

    public Boolean isEligible() {
        return getValue();
    }

    @Override
    protected Boolean convert(RuleSource requestSource) {

        if (this.ruleSet.hasEventOverride() && requestSource instanceof Event) {
            return this.ruleSet.getEventOverride();
        }

        boolean eligible = this.getDefaultValue();

        if (!this.eligibility.isVisible()) {
          eligible = false;
        }

        if (requestSource instanceof SdkEvent) {
          if (!this.flagSource.isInRange()) {
              eligible = false;
          }
        }

        if (this.eligibility.isTracked()) {
          eligible = true;
        }

        if (this.ruleSet.isForced()) {
          eligible = true;
        }
        return eligible;
    }
}
