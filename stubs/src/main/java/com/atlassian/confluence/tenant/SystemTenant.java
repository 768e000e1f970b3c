// Stand-in for the wiki host's single tenant: arrived() enters it in the tenant registry.
package com.atlassian.confluence.tenant;

import com.atlassian.tenancy.api.Tenant;

public class SystemTenant extends Tenant {
    private final TenantRegistry registry;

    public SystemTenant(String id, TenantRegistry registry) {
        super(id);
        this.registry = registry;
    }

    public void arrived() {
        registry.addTenant(this);
    }
}
