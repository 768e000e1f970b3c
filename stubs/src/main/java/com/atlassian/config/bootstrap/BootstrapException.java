// Stand-in for the host's bootstrap failure.
package com.atlassian.config.bootstrap;

public class BootstrapException extends Exception {
    public BootstrapException(String message) {
        super(message);
    }
}
