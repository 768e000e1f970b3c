/*
 * Named getters over a Properties object supplied by the caller; InitialDataServiceImpl builds it
 * from loadStudioProperties, so values come from studio.properties with system properties behind
 * them.
 */
package com.atlassian.studio.host.common.initialdata;

import java.util.Properties;

/**
 * The instance's addresses and locations.
 */
public class DerivedData {
    public static final String DOMAIN_KEY = "studio.domain";
    public static final String MAILSERVER_KEY = "studio.mailserver";
    public static final String POP_MAIL_STORE_URL_KEY = "studio.pop.mailstore.url";
    public static final String DATABASE_TYPE_KEY = "studio.database.type";
    public static final String CONFLUENCE_BASE_URL_KEY = "studio.confluence.baseurl";

    private final Properties properties;

    public DerivedData(Properties properties) {
        // Kept by reference and read on each getter call; a key absent from it and from its
        // defaults gives null.
        this.properties = properties;
    }

    public String getDomain() {
        return properties.getProperty(DOMAIN_KEY);
    }

    public String getMailserver() {
        return properties.getProperty(MAILSERVER_KEY);
    }

    public String getPopMailStoreUrl() {
        return properties.getProperty(POP_MAIL_STORE_URL_KEY);
    }

    public String getStudioHome() {
        // No constant for this key; when built from loadStudioProperties it normally resolves
        // through the system-property defaults.
        return properties.getProperty("studio.home");
    }

    public String getDatabaseType() {
        return properties.getProperty(DATABASE_TYPE_KEY);
    }

    public String getConfluenceBaseUrl() {
        return properties.getProperty(CONFLUENCE_BASE_URL_KEY);
    }
}
