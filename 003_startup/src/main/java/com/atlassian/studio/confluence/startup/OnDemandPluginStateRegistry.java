/*
 * Holds a fixed, immutable table from flavour to plugin key to wanted state, plus one static
 * lookup that returns a flavour's row or an empty map.
 */
package com.atlassian.studio.confluence.startup;

import com.atlassian.confluence.setup.settings.ConfluenceFlavour;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * The plugins each flavour wants enabled (true) or disabled (false), by plugin key. Plugins not
 * listed are left as they are.
 */
public final class OnDemandPluginStateRegistry
{
    private static final String LINKED_APPS_INTEGRATION = "studio.wiki.linked-apps-integration";
    private static final String APP_SWITCHER = "studio.wiki.app-switcher";
    private static final String STANDALONE_USER_MANAGEMENT = "studio.wiki.standalone-user-management";
    private static final String STANDALONE_ONBOARDING = "studio.wiki.standalone-onboarding";

    /**
     * The two rows mirror each other: linked-apps integration and the app switcher are on only for
     * ALACARTE, and standalone user management and onboarding only for STANDALONE.
     */
    private static final Map<ConfluenceFlavour, Map<String, Boolean>> DESIRED_STATES = ImmutableMap.<ConfluenceFlavour, Map<String, Boolean>>of(
            ConfluenceFlavour.ALACARTE, ImmutableMap.of(
                    LINKED_APPS_INTEGRATION, true,
                    APP_SWITCHER, true,
                    STANDALONE_USER_MANAGEMENT, false,
                    STANDALONE_ONBOARDING, false),
            ConfluenceFlavour.STANDALONE, ImmutableMap.of(
                    LINKED_APPS_INTEGRATION, false,
                    APP_SWITCHER, false,
                    STANDALONE_USER_MANAGEMENT, true,
                    STANDALONE_ONBOARDING, true));

    private OnDemandPluginStateRegistry()
    {
    }

    public static Map<String, Boolean> getDesiredStateForFlavour(ConfluenceFlavour flavour)
    {
        final Map<String, Boolean> states = DESIRED_STATES.get(flavour);
        // A flavour with no row, including null, for which ImmutableMap.get returns null, yields
        // an empty map, so callers change nothing and need no null check.
        return states == null ? ImmutableMap.<String, Boolean>of() : states;
    }
}
