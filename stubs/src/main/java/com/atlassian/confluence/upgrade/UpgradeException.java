// Stand-in for the wiki host's upgrade failure.
package com.atlassian.confluence.upgrade;

public class UpgradeException extends Exception {
    public UpgradeException(String message, Throwable cause) {
        super(message, cause);
    }
}
