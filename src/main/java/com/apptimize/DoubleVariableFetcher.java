/*
 * Reads a double variable on the SDK thread, blocking the caller until the read finishes, with the
 * given default as fallback.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class DoubleVariableFetcher implements Invocation<Double> {
    final double defaultValue;
    final String varName;
    final ApptimizeOptions options;
    DoubleVariableFetcher(double defaultValue,
                               String varName,
                               ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.varName = varName;
        this.options = options;
    }
    @Override
    public Double invoke() {
        // Starts at the default, so the result stays the default if the runnable never sets it or
        // fails, since runAndWait only logs failures.
        AtomicReference<Double> output = new AtomicReference<>(defaultValue);
        Dispatcher.runAndWait(new DoubleVarRunnable(this, output));
        return output.get();
    }
}
