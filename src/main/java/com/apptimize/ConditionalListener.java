package com.apptimize;

class ConditionalListener extends EventListener {
    private final SettingsBuilder builder;
    private EventEligibilityFilter enabled;

    public ConditionalListener(SettingsBuilder settingsBuilder, EventEligibilityFilter enabled) {
        this.builder = settingsBuilder;
        this.enabled = enabled;
    }

    @Override
    public boolean onEvent(SdkEvent event) {
        if (this.enabled.isEligible().booleanValue()) {
            this.builder.withAttribute(event.getAttribute());
        }
        return true;
    }
}
