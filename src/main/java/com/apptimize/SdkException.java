package com.apptimize;

public class SdkException extends RuntimeException {
    /**
     * Default constructor
     */
    public SdkException() {}

    /**
     * Construct a SdkException with a cause.
     * @param e The cause.
     */
    public SdkException(Throwable e) {
        super(e);
    }
}
