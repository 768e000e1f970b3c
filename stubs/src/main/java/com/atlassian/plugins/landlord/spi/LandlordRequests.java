// Stand-in for the landlord SPI: the requests a landlord sends to an application about its tenants.
package com.atlassian.plugins.landlord.spi;

import java.util.List;
import java.util.Map;

public interface LandlordRequests {
    void acceptTenant(String tenant) throws LandlordRequestException;

    void acceptTenant(String tenant, Map<String, String> provisionProperties) throws LandlordRequestException;

    void removeTenant(String tenant) throws LandlordRequestException;

    List<String> getTenants();
}
