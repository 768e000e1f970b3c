/*
 * Contract for deriving the Confluence flavour from a license, either only storing it or also
 * applying it.
 */
package com.atlassian.studio.confluence.common.services;

import com.atlassian.ondemand.internal.api.license.OnDemandLicense;

public interface ConfluenceFlavourService
{
    void initialiseFlavourFromLicense(OnDemandLicense onDemandLicense);

    void setFlavourFromLicense(OnDemandLicense onDemandLicense);
}
