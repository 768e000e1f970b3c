/*
 * Derives the Confluence flavour from an on-demand license and applies it. The result is
 * standalone unless some hosted product other than Confluence or Crowd has an enabled license,
 * which makes it a la carte. Initialising only stores the selected flavour; setting also brings
 * each plugin listed in the plugin state registry for that flavour into its desired state, and
 * publishes a change event when the flavour actually changed. Both public methods are
 * synchronized, so concurrent license events are applied one at a time.
 */
package com.atlassian.studio.confluence.common.services;

import com.atlassian.confluence.setup.settings.ConfluenceFlavour;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.ondemand.internal.api.access.HostedProduct;
import com.atlassian.ondemand.internal.api.license.OnDemandLicense;
import com.atlassian.ondemand.internal.api.license.OnDemandProductLicense;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;
import com.atlassian.studio.confluence.common.event.ConfluenceFlavourChangedEvent;
import com.atlassian.studio.confluence.startup.OnDemandPluginStateRegistry;
import com.google.common.collect.ImmutableSet;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfluenceFlavourServiceImpl implements ConfluenceFlavourService
{
    /**
     * Products whose licenses never move the flavour away from standalone.
     */
    private static final Set<HostedProduct> CONFLUENCE_STANDALONE_PRODUCTS = ImmutableSet.of(HostedProduct.CONFLUENCE, HostedProduct.CROWD);

    private static final Logger log = LoggerFactory.getLogger(ConfluenceFlavourServiceImpl.class);

    private final PluginAccessor pluginAccessor;
    private final PluginController pluginController;
    private final EventPublisher eventPublisher;

    public ConfluenceFlavourServiceImpl(PluginAccessor pluginAccessor, PluginController pluginController, EventPublisher eventPublisher)
    {
        this.pluginAccessor = pluginAccessor;
        this.pluginController = pluginController;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public synchronized void initialiseFlavourFromLicense(OnDemandLicense onDemandLicense)
    {
        final ConfluenceFlavour flavour = getFlavourFromLicense(onDemandLicense);
        log.info("Initialising Confluence Flavour to {}.", flavour);
        ConfluenceFlavour.setSelected(flavour);
    }

    @Override
    public synchronized void setFlavourFromLicense(OnDemandLicense onDemandLicense)
    {
        // Read before setSelected so the event can report the previous flavour.
        final ConfluenceFlavour currentFlavour = ConfluenceFlavour.selected();
        final ConfluenceFlavour newFlavour = getFlavourFromLicense(onDemandLicense);
        log.info("Setting Confluence Flavour to {} (was: {}).", newFlavour, currentFlavour);
        ConfluenceFlavour.setSelected(newFlavour);
        // Runs even when the flavour is unchanged, so any plugin that differs from its desired
        // state is brought back into line.
        togglePluginsForFlavour(newFlavour);
        publishEvent(currentFlavour, newFlavour);
    }

    private void publishEvent(ConfluenceFlavour oldFlavour, ConfluenceFlavour newFlavour)
    {
        // An unchanged flavour publishes nothing.
        if (oldFlavour != newFlavour)
        {
            eventPublisher.publish(new ConfluenceFlavourChangedEvent(oldFlavour, newFlavour));
        }
    }

    /**
     * Enable and disables all Confluence plugins to meet the Confluence Flavour's requirements.
     *
     * @param confluenceFlavour the new Confluence Flavour
     */
    private void togglePluginsForFlavour(ConfluenceFlavour confluenceFlavour)
    {
        log.debug("Started toggling plugins for Confluence Flavour {}", confluenceFlavour);
        List<String> pluginsToEnable = new LinkedList<String>();
        for (Map.Entry<String, Boolean> entry : OnDemandPluginStateRegistry.getDesiredStateForFlavour(confluenceFlavour).entrySet())
        {
            final String pluginKey = entry.getKey();
            final Boolean isPluginEnabled = pluginAccessor.isPluginEnabled(pluginKey);

            if (!isPluginEnabled.equals(entry.getValue()))
            {
                // An enabled plugin that should be off is disabled at once, while a disabled
                // plugin that should be on is collected and enabled together with the others in
                // one call after the loop.
                if (isPluginEnabled)
                {
                    log.info("Disabled plugin {} to meet the Confluence Flavour {}.", pluginKey, confluenceFlavour);
                    pluginController.disablePlugin(pluginKey);
                }
                else
                {
                    log.debug("Added plugin {} to the list of plugins to enable for the Confluence Flavour.", pluginKey, confluenceFlavour);
                    pluginsToEnable.add(pluginKey);
                }
            }
            else
            {
                log.debug("Plugin {} is already in the correct state. Enabled? {}", pluginKey, isPluginEnabled);
            }
        }

        // Skipped when the list is empty, so enablePlugins is never called with no keys.
        if (!pluginsToEnable.isEmpty())
        {
            log.info("Enabling the following set of plugins to meet the Confluence Flavour {}: {}", confluenceFlavour, pluginsToEnable);
            pluginController.enablePlugins(pluginsToEnable.toArray(new String[pluginsToEnable.size()]));
        }
        log.info("Finished toggling plugins for Confluence Flavour {}.", confluenceFlavour);
    }

    private ConfluenceFlavour getFlavourFromLicense(OnDemandLicense newOnDemandLicense)
    {
        // Example: Confluence and Crowd enabled, with every other product's license null or
        // disabled, gives STANDALONE; a single enabled license for any other product returns
        // ALACARTE at once, whatever the remaining products hold.
        for (HostedProduct product : HostedProduct.values())
        {
            OnDemandProductLicense licenseForProduct = newOnDemandLicense.getLicenseForProduct(product);

            if (!CONFLUENCE_STANDALONE_PRODUCTS.contains(product) && (licenseForProduct != null && licenseForProduct.isEnabled()))
            {
                return ConfluenceFlavour.ALACARTE;
            }
        }
        return ConfluenceFlavour.STANDALONE;
    }
}
