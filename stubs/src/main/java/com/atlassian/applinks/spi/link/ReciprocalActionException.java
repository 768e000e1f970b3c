// Stand-in for the application-links SPI's ReciprocalActionException: the remote application refused the matching change.
package com.atlassian.applinks.spi.link;

public class ReciprocalActionException extends Exception {
    public ReciprocalActionException(Throwable cause) {
        super(cause);
    }
}
