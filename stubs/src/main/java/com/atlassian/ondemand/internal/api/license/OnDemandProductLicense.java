// Stand-in for the platform licence's entry for one product: whether that product is enabled.
package com.atlassian.ondemand.internal.api.license;

import com.atlassian.ondemand.internal.api.access.HostedProduct;

public class OnDemandProductLicense {
    private final HostedProduct product;
    private final boolean enabled;

    public OnDemandProductLicense(HostedProduct product, boolean enabled) {
        this.product = product;
        this.enabled = enabled;
    }

    public HostedProduct getProduct() {
        return product;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return product + (enabled ? "" : "(disabled)");
    }
}
