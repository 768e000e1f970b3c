// Stand-in for the tenancy API's tenant: an id.
package com.atlassian.tenancy.api;

public class Tenant {
    private final String id;

    public Tenant(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
