package com.atlassian.studio.common;

import com.atlassian.applinks.api.ApplicationType;
import com.google.common.base.Function;

/**
 * Gives the default display name of an application type: its class name without the "ApplicationType" suffix.
 */
public class ApplicationTypeToDefaultDisplayNameFunction implements Function<Class<? extends ApplicationType>, String> {
    public static final ApplicationTypeToDefaultDisplayNameFunction instance = new ApplicationTypeToDefaultDisplayNameFunction();

    @Override
    public String apply(Class<? extends ApplicationType> applicationType) {
        return applicationType.getSimpleName().replaceFirst("ApplicationType$", "");
    }
}
