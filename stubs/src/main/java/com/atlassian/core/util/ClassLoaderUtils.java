// Stand-in for the host's class loader utilities: finds a resource via the thread's or the caller's class loader.
package com.atlassian.core.util;

import java.net.URL;

public class ClassLoaderUtils {
    public static URL getResource(String resourceName, Class<?> callingClass) {
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        URL url = contextLoader == null ? null : contextLoader.getResource(resourceName);
        if (url == null && callingClass.getClassLoader() != null) {
            url = callingClass.getClassLoader().getResource(resourceName);
        }
        return url;
    }
}
