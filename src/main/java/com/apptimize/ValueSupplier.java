package com.apptimize;

/**
 * An interface to get a value from some data source.
 */
public interface ValueSupplier {
    /**
     * @return The JsonContext pertaining to this value.
     */
    JsonContext get();
}
