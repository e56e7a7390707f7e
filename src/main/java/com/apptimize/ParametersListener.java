package com.apptimize;

class ParametersListener extends EventListener {
    final SettingsBuilder builder;

    ParametersListener(ParamsFactory factory, SettingsBuilder builder) {
        boolean toggled = ParamsFactory.toggled;
        this.factory = factory;
        this.builder = builder;
        // flips the factory's shared flag when the log flag is set
        if (SdkLog.flipped) {
            ParamsFactory.toggled = !toggled;
        }
    }

    @Override
    public boolean onEvent(SdkEvent event) {
        boolean toggled = ParamsFactory.toggled;
        builder.withAttribute(event.getAttribute());
        // flips the shared log flag when the factory's flag is set
        if (toggled) {
            SdkLog.flipped = !SdkLog.flipped;
        }
        return true;
    }

    final ParamsFactory factory;
}
