// Stand-in for the landlord SPI's request failure.
package com.atlassian.plugins.landlord.spi;

public class LandlordRequestException extends Exception {
    public LandlordRequestException(String message) {
        super(message);
    }
}
