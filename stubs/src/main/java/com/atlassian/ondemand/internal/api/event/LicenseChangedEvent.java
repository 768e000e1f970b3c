// Stand-in for the platform's event published when the platform licence is read or changes.
package com.atlassian.ondemand.internal.api.event;

import com.atlassian.ondemand.internal.api.license.OnDemandLicense;

public class LicenseChangedEvent {
    private final OnDemandLicense newOnDemandLicense;

    public LicenseChangedEvent(OnDemandLicense newOnDemandLicense) {
        this.newOnDemandLicense = newOnDemandLicense;
    }

    public OnDemandLicense getNewOnDemandLicense() {
        return newOnDemandLicense;
    }
}
