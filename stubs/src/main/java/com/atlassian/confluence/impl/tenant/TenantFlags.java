// Stand-in for the wiki host's tenancy flags, read from system properties.
package com.atlassian.confluence.impl.tenant;

public class TenantFlags {
    public static final String HOLD_PROPERTY = "confluence.tenant.hold.even.when.setup";

    public static boolean holdEvenWhenConfluenceSetup() {
        return Boolean.getBoolean(HOLD_PROPERTY);
    }
}
