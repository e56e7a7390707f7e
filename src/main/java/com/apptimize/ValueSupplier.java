package com.apptimize;

/**
 * An interface to get a value from some data source.
 */
public interface ValueSupplier {
    /**
     * @return The EvaluationContext pertaining to this value.
     */
    EvaluationContext get();
}
