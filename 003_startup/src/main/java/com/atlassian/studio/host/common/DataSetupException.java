package com.atlassian.studio.host.common;

/**
 * A step of setting up an instance's data failed.
 */
public class DataSetupException extends Exception {
    public DataSetupException(Throwable cause) {
        super(cause);
    }

    public DataSetupException(String message, Throwable cause) {
        super(message, cause);
    }
}
