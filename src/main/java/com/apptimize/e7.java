package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class e7 implements tu<Double> {
    final double val$defaultValue;
    final String val$varName;
    final ApptimizeOptions val$options;
    e7(double defaultValue,
                               String varName,
                               ApptimizeOptions options) {
        this.val$defaultValue = defaultValue;
        this.val$varName = varName;
        this.val$options = options;
    }
    @Override
    public Double a() {
        AtomicReference<Double> output = new AtomicReference<>(val$defaultValue);
        nw.c(new k4(this, output));
        return output.get();
    }
}
