/*
 * Drives the licence-change listener and flavour service through a real publisher, with stub
 * licence manager and plugin controller. A licence change before the application starts only picks
 * the flavour. At start the licence manager's licence is applied in full, and so is each later
 * change: plugins are switched to the registry's desired state for the flavour. A
 * ConfluenceFlavourChangedEvent is published only when the flavour differs.
 */
package com.atlassian.studio.confluence.common;

import com.atlassian.config.lifecycle.events.ApplicationStartedEvent;
import com.atlassian.confluence.setup.settings.ConfluenceFlavour;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.ondemand.internal.api.access.HostedProduct;
import com.atlassian.ondemand.internal.api.event.LicenseChangedEvent;
import com.atlassian.ondemand.internal.api.license.LicenseManager;
import com.atlassian.ondemand.internal.api.license.OnDemandLicense;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;
import com.atlassian.studio.confluence.common.event.ConfluenceFlavourChangedEvent;
import com.atlassian.studio.confluence.common.listener.LicenseChangeConfluenceFlavourListener;
import com.atlassian.studio.confluence.common.services.ConfluenceFlavourServiceImpl;
import com.atlassian.studio.confluence.startup.OnDemandPluginStateRegistry;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static com.atlassian.confluence.setup.settings.ConfluenceFlavour.ALACARTE;
import static com.atlassian.confluence.setup.settings.ConfluenceFlavour.STANDALONE;
import static com.atlassian.ondemand.internal.api.access.HostedProduct.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ConfluenceFlavourTest
{
    private final EventPublisher publisher = new EventPublisher();
    private final Recorder recorder = new Recorder();
    private final List<ConfluenceFlavourChangedEvent> changes = recorder.changes;
    /**
     * Each enablePlugins call is recorded as one list of keys before reaching the stub, so tests
     * can count batched calls.
     */
    private final List<List<String>> enableCalls = new ArrayList<>();
    private final PluginController pluginController = new PluginController()
    {
        @Override
        public void enablePlugins(String... pluginKeys)
        {
            enableCalls.add(Arrays.asList(pluginKeys));
            super.enablePlugins(pluginKeys);
        }
    };
    private final LicenseManager licenseManager = new LicenseManager();
    /**
     * The accessor reads from the same controller the service writes to, so assertPluginsMatch
     * sees the service's changes.
     */
    private final PluginAccessor pluginAccessor = new PluginAccessor(pluginController);
    private final ConfluenceFlavourServiceImpl service = new ConfluenceFlavourServiceImpl(pluginAccessor, pluginController, publisher);

    @Before
    public void setUp()
    {
        // Flavour is static, so it is cleared to keep one test's choice from reaching the next.
        ConfluenceFlavour.setSelected(null);
        publisher.register(new LicenseChangeConfluenceFlavourListener(service, licenseManager));
        publisher.register(recorder);
    }

    public static class Recorder
    {
        final List<ConfluenceFlavourChangedEvent> changes = new ArrayList<>();

        @EventListener
        public void changed(ConfluenceFlavourChangedEvent event)
        {
            changes.add(event);
        }
    }

    /**
     * Each named product gets an enabled licence and the rest get no entry; tests add disabled
     * entries with addProductLicense(product, false).
     */
    private static OnDemandLicense licence(HostedProduct... enabled)
    {
        OnDemandLicense licence = new OnDemandLicense();
        for (HostedProduct product : enabled)
        {
            licence.addProductLicense(product, true);
        }
        return licence;
    }

    /**
     * Checks each plugin in the flavour's desired map against its current state, using the plugin
     * key as the failure message.
     */
    private void assertPluginsMatch(ConfluenceFlavour flavour)
    {
        for (Map.Entry<String, Boolean> e : OnDemandPluginStateRegistry.getDesiredStateForFlavour(flavour).entrySet())
        {
            assertEquals(e.getKey(), e.getValue(), pluginAccessor.isPluginEnabled(e.getKey()));
        }
    }

    /**
     * Before start, a licence change sets STANDALONE without touching plugins or publishing. At
     * start the manager's licence moves the flavour to ALACARTE with matching plugins and an
     * event. A later change back takes the same full path.
     */
    @Test
    public void licenceBeforeStartInitialisesThenStartAndLaterChangesSetFlavourPluginsAndEvents()
    {
        publisher.publish(new LicenseChangedEvent(licence(CONFLUENCE)));
        assertEquals(STANDALONE, ConfluenceFlavour.selected());
        assertTrue(pluginController.getPluginStates().isEmpty());
        assertTrue(changes.isEmpty());

        // Start reads this licence from the manager, not the one from the earlier event; JIRA
        // alongside CONFLUENCE selects ALACARTE.
        licenseManager.setOnDemandLicense(licence(CONFLUENCE, JIRA));
        publisher.publish(new ApplicationStartedEvent(this));
        assertEquals(ALACARTE, ConfluenceFlavour.selected());
        assertPluginsMatch(ALACARTE);
        // The event carries the old flavour, then the new one.
        assertEquals(Arrays.asList(new ConfluenceFlavourChangedEvent(STANDALONE, ALACARTE)), changes);

        // CROWD does not count towards ALACARTE, so with only CONFLUENCE and CROWD the flavour
        // falls back to STANDALONE.
        publisher.publish(new LicenseChangedEvent(licence(CONFLUENCE, CROWD)));
        assertEquals(STANDALONE, ConfluenceFlavour.selected());
        assertPluginsMatch(STANDALONE);
        assertEquals(new ConfluenceFlavourChangedEvent(ALACARTE, STANDALONE), changes.get(1));
    }

    @Test
    public void flavourForEachProductMix()
    {
        // In these cases ALACARTE follows only from an enabled product other than CONFLUENCE and
        // CROWD. A disabled JIRA does not count, and CONFLUENCE itself need not be enabled.
        Object[][] cases = {
                {licence(), STANDALONE},
                {licence(CONFLUENCE), STANDALONE},
                {licence(CONFLUENCE, CROWD), STANDALONE},
                {licence(CONFLUENCE).addProductLicense(JIRA, false), STANDALONE},
                {licence(CONFLUENCE, BAMBOO), ALACARTE},
                {licence(CROWD, FISHEYE).addProductLicense(CONFLUENCE, false), ALACARTE},
        };
        for (Object[] c : cases)
        {
            service.initialiseFlavourFromLicense((OnDemandLicense) c[0]);
            assertEquals(c[0].toString(), c[1], ConfluenceFlavour.selected());
        }
        // Initialising only sets the flavour; across all six cases no plugin was touched and
        // nothing was published.
        assertTrue(pluginController.getPluginStates().isEmpty());
        assertTrue(changes.isEmpty());
    }

    /**
     * Applying a licence whose flavour is unchanged still puts plugins back in their desired
     * state, but publishes no event. All enabling happens in a single call.
     */
    @Test
    public void unchangedFlavourPublishesNothingButPutsPluginsBackDisablingEachAndEnablingInOneCall()
    {
        service.initialiseFlavourFromLicense(licence(CONFLUENCE));
        Map<String, Boolean> desired = OnDemandPluginStateRegistry.getDesiredStateForFlavour(STANDALONE);
        for (Map.Entry<String, Boolean> e : desired.entrySet())
        {
            // Inverts every desired state so the service has to correct each plugin.
            pluginController.getPluginStates().put(e.getKey(), !e.getValue());
        }

        service.setFlavourFromLicense(licence(CONFLUENCE));

        assertTrue(changes.isEmpty());
        assertPluginsMatch(STANDALONE);
        assertEquals(1, enableCalls.size());
        // The one enable call carries as many keys as the plugins the registry wants enabled.
        assertEquals(Collections.frequency(desired.values(), true), enableCalls.get(0).size());
    }

    /**
     * No licence was given to the licence manager, so start leaves the STANDALONE set by the
     * earlier event, with no plugin change or event. The next licence change then applies flavour,
     * plugins and event in full.
     */
    @Test
    public void unreadableLicenceAtStartKeepsFlavourAndLaterChangesTakeTheFullPath()
    {
        publisher.publish(new LicenseChangedEvent(licence(CONFLUENCE)));
        publisher.publish(new ApplicationStartedEvent(this));
        assertEquals(STANDALONE, ConfluenceFlavour.selected());
        assertTrue(pluginController.getPluginStates().isEmpty());
        assertTrue(changes.isEmpty());

        // After start, a licence change no longer just initialises: it switches plugins and
        // publishes the change.
        publisher.publish(new LicenseChangedEvent(licence(CONFLUENCE, JIRA)));
        assertEquals(ALACARTE, ConfluenceFlavour.selected());
        assertPluginsMatch(ALACARTE);
        assertEquals(Arrays.asList(new ConfluenceFlavourChangedEvent(STANDALONE, ALACARTE)), changes);
    }
}
