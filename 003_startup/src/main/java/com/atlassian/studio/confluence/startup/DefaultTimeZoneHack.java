/*
 * One static call that fetches the settings manager from ContainerManager by name and applies the
 * global settings' time-zone ID JVM-wide with TimeZone.setDefault, logging the ID.
 */
package com.atlassian.studio.confluence.startup;

import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.spring.container.ContainerManager;

import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes the global settings' default time zone the JVM's default; with none set the JVM's stays.
 */
public class DefaultTimeZoneHack {
    private static final Logger log = LoggerFactory.getLogger(DefaultTimeZoneHack.class);

    public static void apply() {
        final SettingsManager settingsManager = (SettingsManager) ContainerManager.getComponent("settingsManager");
        final String timeZoneId = settingsManager.getGlobalSettings().getDefaultTimezoneId();
        if (timeZoneId != null) {
            // TimeZone.getTimeZone gives GMT for an ID it does not recognise, so an unknown stored
            // ID sets the JVM to GMT.
            TimeZone.setDefault(TimeZone.getTimeZone(timeZoneId));
            log.info("Default time zone set to {}", timeZoneId);
        }
    }
}
