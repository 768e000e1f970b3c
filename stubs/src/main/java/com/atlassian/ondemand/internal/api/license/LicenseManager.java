// Stand-in for the platform's licence manager: holds the installed platform licence.
package com.atlassian.ondemand.internal.api.license;

public class LicenseManager {
    private volatile OnDemandLicense license;

    public OnDemandLicense getOnDemandLicense() throws InvalidLicenseException {
        OnDemandLicense current = license;
        if (current == null) {
            throw new InvalidLicenseException("No licence installed");
        }
        return current;
    }

    public void setOnDemandLicense(OnDemandLicense license) {
        this.license = license;
    }
}
