/*
 * Answers whether a hosted application is licensed and enabled. It maps the application-type class
 * to a hosted product and reads that product's entry from the on-demand licence held by the
 * licence manager. Only the four mapped types can ever be enabled. Any other type, a product with
 * no licence entry, and a licence that cannot be read all give false, so callers never see a
 * licence exception.
 */
package com.atlassian.studio.common.appstatus;

import com.atlassian.applinks.api.ApplicationType;
import com.atlassian.applinks.api.application.bamboo.BambooApplicationType;
import com.atlassian.applinks.api.application.confluence.ConfluenceApplicationType;
import com.atlassian.applinks.api.application.fecru.FishEyeCrucibleApplicationType;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;
import com.atlassian.ondemand.internal.api.access.HostedProduct;
import com.atlassian.ondemand.internal.api.license.InvalidLicenseException;
import com.atlassian.ondemand.internal.api.license.LicenseManager;
import com.atlassian.ondemand.internal.api.license.OnDemandProductLicense;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells whether a hosted application is enabled in the instance's licence.
 */
public class AppStatusService {
    private static final Logger log = LoggerFactory.getLogger(AppStatusService.class);

    /**
     * Lookup uses the exact class as key, so a subclass of one of these types is not found and
     * counts as disabled.
     */
    private static final Map<Class<? extends ApplicationType>, HostedProduct> PRODUCTS = ImmutableMap.<Class<? extends ApplicationType>, HostedProduct>of(
            JiraApplicationType.class, HostedProduct.JIRA,
            FishEyeCrucibleApplicationType.class, HostedProduct.FISHEYE,
            BambooApplicationType.class, HostedProduct.BAMBOO,
            ConfluenceApplicationType.class, HostedProduct.CONFLUENCE);

    private final LicenseManager licenseManager;

    public AppStatusService(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    /**
     * True when the licence holds an enabled licence for the application type's product.
     */
    public boolean isAppEnabled(Class<? extends ApplicationType> applicationType) {
        HostedProduct product = PRODUCTS.get(applicationType);
        if (product == null) {
            return false;
        }
        try {
            // The licence must both have an entry for the product and mark it enabled; a null
            // entry counts as disabled.
            OnDemandProductLicense license = licenseManager.getOnDemandLicense().getLicenseForProduct(product);
            return license != null && license.isEnabled();
        } catch (InvalidLicenseException e) {
            log.warn("Could not read the licence", e);
            return false;
        }
    }
}
