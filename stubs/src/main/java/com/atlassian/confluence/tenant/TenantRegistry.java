// Stand-in for the wiki host's tenant registry: the tenants that have arrived.
package com.atlassian.confluence.tenant;

import com.atlassian.tenancy.api.Tenant;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TenantRegistry {
    private final List<Tenant> tenants = new CopyOnWriteArrayList<>();

    public boolean isRegistryVacant() {
        return tenants.isEmpty();
    }

    public void addTenant(Tenant tenant) {
        if (!tenants.contains(tenant)) {
            tenants.add(tenant);
        }
    }

    public List<Tenant> getTenants() {
        return tenants;
    }
}
