/*
 * Wraps the provisioning license, read once at construction, unlike DerivedData whose getters read
 * their properties on each call; it is null when the key is absent.
 */
package com.atlassian.studio.host.common.initialdata;

import java.util.Properties;

/**
 * The data supplied when the instance was provisioned.
 */
public class InitialData {
    public static final String LICENSE_KEY = "studio.initial.license";

    private final String license;

    public InitialData(Properties properties) {
        license = properties.getProperty(LICENSE_KEY);
    }

    public String getLicense() {
        return license;
    }
}
