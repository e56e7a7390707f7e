/*
 * Copies each event's attribute into the shared settings builder, but only while the eligibility
 * filter reports enabled; every event is reported as handled.
 */
package com.apptimize;

class ConditionalListener extends EventListener {
    private final SettingsBuilder builder;
    private EventEligibilityFilter eligibility;

    public ConditionalListener(SettingsBuilder settingsBuilder, EventEligibilityFilter eligibility) {
        this.builder = settingsBuilder;
        this.eligibility = eligibility;
    }

    @Override
    public boolean onEvent(SdkEvent event) {
        if (this.eligibility.isEnabled()) {
            this.builder.withAttribute(event.getAttribute());
        }
        return true;
    }
}
