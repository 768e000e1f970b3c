/*
 * Reads instance settings from studio.properties in the directory named by the studio.home system
 * property, with system properties behind it. Nothing is cached: every getter goes through
 * loadStudioProperties, so each lookup costs a file read and sees the current content.
 */
package com.atlassian.studio.host.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The instance's properties: STUDIO_HOME/studio.properties, with the system properties as defaults.
 */
public class ThemeProperties {
    public static final String SYSTEM_ADMINISTRATOR_KEY = "studio.sysadmin.username";
    public static final String UNICORN_KEY = "studio.unicorn";

    private static final Logger log = LoggerFactory.getLogger(ThemeProperties.class);

    public String getSystemAdministrator() {
        // Null when neither the file nor the system properties set the key.
        return getProperty(SYSTEM_ADMINISTRATOR_KEY, null);
    }

    /**
     * parseBoolean is true only for "true" in any letter case; a missing key gives "false", and
     * values such as "yes" or "1" also read as false.
     */
    public boolean isUnicornInstance() {
        return Boolean.parseBoolean(getProperty(UNICORN_KEY, "false"));
    }

    public String getProperty(String key, String defaultValue) {
        return loadStudioProperties().getProperty(key, defaultValue);
    }

    /**
     * Read afresh on each call; a missing or unreadable file leaves only the system properties.
     */
    public static Properties loadStudioProperties() {
        String studioHome = System.getProperty("studio.home");
        // System properties are defaults, consulted only for keys the file lacks, so a value in
        // the file wins over a -D setting.
        Properties studioProperties = new Properties(System.getProperties());
        // Each missing piece (unset studio.home, unreadable directory or file, read error) is only
        // logged, and the defaults-backed object is still returned; nothing is thrown.
        if (studioHome != null) {
            File studioHomeDir = new File(studioHome);
            if (studioHomeDir.exists() && studioHomeDir.canRead()) {
                File studioPropertiesFile = new File(studioHomeDir, "studio.properties");
                if (studioPropertiesFile.exists() && studioPropertiesFile.canRead()) {
                    try (FileInputStream in = new FileInputStream(studioPropertiesFile)) {
                        studioProperties.load(in);
                    } catch (IOException ioe) {
                        log.error("Error occured loading studio properties from " + studioPropertiesFile.getAbsolutePath());
                    }
                } else {
                    log.error("Can not find studio properties file at " + studioPropertiesFile.getAbsolutePath());
                }
            } else {
                log.error("Can not find studio home directory at " + studioHomeDir.getAbsolutePath());
            }
        } else {
            log.error("Can not load properties because studio.home is not set");
        }
        return studioProperties;
    }
}
