// Stand-in for the platform licence: a value listing the product licences it holds; it validates nothing.
package com.atlassian.ondemand.internal.api.license;

import com.atlassian.ondemand.internal.api.access.HostedProduct;

import java.util.EnumMap;
import java.util.Map;

public class OnDemandLicense {
    private final Map<HostedProduct, OnDemandProductLicense> products = new EnumMap<>(HostedProduct.class);

    public OnDemandLicense addProductLicense(HostedProduct product, boolean enabled) {
        products.put(product, new OnDemandProductLicense(product, enabled));
        return this;
    }

    /** The licence for the product, or null when the licence holds none for it. */
    public OnDemandProductLicense getLicenseForProduct(HostedProduct product) {
        return products.get(product);
    }

    @Override
    public String toString() {
        return products.values().toString();
    }
}
