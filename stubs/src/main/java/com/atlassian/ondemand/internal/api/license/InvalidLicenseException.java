// Stand-in for the platform's exception for a licence that cannot be read.
package com.atlassian.ondemand.internal.api.license;

public class InvalidLicenseException extends Exception {
    public InvalidLicenseException(String message) {
        super(message);
    }
}
