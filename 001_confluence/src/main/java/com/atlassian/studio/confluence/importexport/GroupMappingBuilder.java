package com.atlassian.studio.confluence.importexport;

import com.atlassian.confluence.setup.settings.ConfluenceFlavour;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nullable;

// builds a mapping to convert group references in the import for permissions and default group
public class GroupMappingBuilder {
    private final SettingsManager settingsManager;
    private final DarkFeatureManager darkFeatureManager;

    public GroupMappingBuilder(SettingsManager settingsManager, DarkFeatureManager darkFeatureManager) {
        this.settingsManager = settingsManager;
        this.darkFeatureManager = darkFeatureManager;
    }

    /**
     * Returns a two-entry map from source group names to target group names. If the source default
     * group is "confluence-administrators", ImmutableMap.of rejects the duplicate key. Example: a
     * null source on ALACARTE without the feature gives confluence-users→users and
     * confluence-administrators→administrators.
     */
    public Map<String, String> build(@Nullable String nullableSourceDefaultUsersGroup) {
        // fall back to 'confluence-users' when the source default group is unknown
        String sourceDefaultUsersGroup = nullableSourceDefaultUsersGroup == null ? "confluence-users" : nullableSourceDefaultUsersGroup;

        // On ALACARTE without the unified user management dark feature the target default group is 'users',
        // otherwise the configured default group is used.
        String targetDefaultUsersGroup =
                ConfluenceFlavour.selected() == ConfluenceFlavour.ALACARTE && !darkFeatureManager.isFeatureEnabledForAllUsers("unified.usermanagement") ?
                        "users" : settingsManager.getGlobalSettings().getDefaultUsersGroup();

        return ImmutableMap.of(
                sourceDefaultUsersGroup, targetDefaultUsersGroup,
                "confluence-administrators", "administrators");
    }
}
