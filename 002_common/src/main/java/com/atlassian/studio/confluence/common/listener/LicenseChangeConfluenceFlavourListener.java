package com.atlassian.studio.confluence.common.listener;

import com.atlassian.config.lifecycle.events.ApplicationStartedEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.ondemand.internal.api.event.LicenseChangedEvent;
import com.atlassian.ondemand.internal.api.license.InvalidLicenseException;
import com.atlassian.ondemand.internal.api.license.LicenseManager;
import com.atlassian.studio.confluence.common.services.ConfluenceFlavourService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class ensures that the Confluence Flavour is updated when the Confluence license is updated.
 */
public class LicenseChangeConfluenceFlavourListener
{
    private static final Logger log = LoggerFactory.getLogger(LicenseChangeConfluenceFlavourListener.class);

    private final ConfluenceFlavourService confluenceFlavourService;
    private final LicenseManager licenseManager;

    // Set once Confluence has started. Before that, license events only initialise the flavour;
    // afterwards they change the flavour and toggle plugins.
    private volatile boolean hasConfluenceStarted = false;

    public LicenseChangeConfluenceFlavourListener(ConfluenceFlavourService confluenceFlavourService, LicenseManager licenseManager)
    {
        this.confluenceFlavourService = confluenceFlavourService;
        this.licenseManager = licenseManager;
    }

    /**
     * Fires when the license changes. Before Confluence has started, the flavour is only initialised.
     *
     * @param licenseChangedEvent the event passed on whenever the license changes
     */
    @EventListener
    public void handleLicenseChange(LicenseChangedEvent licenseChangedEvent)
    {
        // Until startup has finished, only the selected flavour is set; plugins are not toggled
        // and no change event is published.
        if (hasConfluenceStarted)
        {
            log.info("License changed. Changing Confluence Flavour if required.");
            confluenceFlavourService.setFlavourFromLicense(licenseChangedEvent.getNewOnDemandLicense());
        }
        else
        {
            log.info("License read during startup. Setting Confluence flavour to initial value.");
            confluenceFlavourService.initialiseFlavourFromLicense(licenseChangedEvent.getNewOnDemandLicense());
        }
    }

    /**
     * Fires when Confluence starts up.
     *
     * @param applicationStartedEvent the event passed on Confluence startup
     */
    @EventListener
    public void handleStartup(ApplicationStartedEvent applicationStartedEvent)
    {
        log.info("Confluence started. Changing Confluence Flavour if required.");
        try
        {
            // Re-reads the license at startup and applies it fully, so a flavour set during
            // startup gets its plugin states and event.
            confluenceFlavourService.setFlavourFromLicense(licenseManager.getOnDemandLicense());
        }
        catch (InvalidLicenseException e)
        {
            // With an unreadable license, the flavour stays at its initialised value.
            log.error("Failed to read license while attempting to update Confluence Flavour on startup.", e);
        }
        finally
        {
            log.debug("Confluence has started. It is now safe to toggle Confluence Flavour on license change events.");
            // Set in finally so the flag flips even when the license cannot be read; later license
            // changes then take the full path.
            hasConfluenceStarted = true;
        }
    }
}
