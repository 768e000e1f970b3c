// Stand-in for the wiki host's licence service: keeps the installed licence text and validates nothing.
package com.atlassian.confluence.license;

public class LicenseService {
    private volatile String installedLicense;

    public void install(String license) {
        installedLicense = license;
    }

    public String getInstalledLicense() {
        return installedLicense;
    }
}
