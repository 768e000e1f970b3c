// Stand-in for the tenancy API's accessor: the tenants in the registry.
package com.atlassian.tenancy.api;

import com.atlassian.confluence.tenant.TenantRegistry;

public class TenantAccessor {
    private final TenantRegistry registry;

    public TenantAccessor(TenantRegistry registry) {
        this.registry = registry;
    }

    public Iterable<Tenant> getAvailableTenants() {
        return registry.getTenants();
    }
}
