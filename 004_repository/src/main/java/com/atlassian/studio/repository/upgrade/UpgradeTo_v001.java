/*
 * Plugin upgrade task that collects the "key" field of each project returned by the project
 * manager and hands the keys to the repository permissions manager for synchronisation. Any
 * failure is reported as one localized message rather than thrown.
 */
package com.atlassian.studio.repository.upgrade;

import com.atlassian.jira.ManagerFactory;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.atlassian.studio.repository.RepositoryPermissionsManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.ofbiz.core.entity.GenericValue;

public class UpgradeTo_v001 implements PluginUpgradeTask {
    public Collection<Message> doUpgrade() {
        I18nResolver i18nResolver = ComponentLocator.getComponent(I18nResolver.class);
        try {
            RepositoryPermissionsManager repositoryPermissionsManager = ComponentLocator
                    .getComponent(RepositoryPermissionsManager.class);
            // If no permissions manager component is registered, the sync is skipped and the task
            // still reports success by returning null.
            if (null != repositoryPermissionsManager) {
                repositoryPermissionsManager.synchroniseProjectPermissions(getProjectKeys());
            }
        } catch (Exception e) {
            // Any exception from the manager lookup, the project listing or the synchronisation
            // lands here, and its text fills the "upgrade.failed" message.
            return Collections.singletonList(i18nResolver.createMessage("upgrade.failed", e.getMessage()));
        }
        return null;
    }

    /**
     * SAL uses this number to order and track the plugin's upgrade tasks.
     */
    public int getBuildNumber() {
        return 1;
    }

    public String getShortDescription() {
        return "Synching FishEye and SVN permissions";
    }

    public String getPluginKey() {
        return "com.atlassian.studio-repository-manager-jira-plugin";
    }
    
    private Collection<String> getProjectKeys() {
        Collection<GenericValue> projects = getProjects();
        // The list is sized to the project count because each project yields exactly one key; with
        // no projects an empty list is passed on.
        List<String> projectKeys = new ArrayList<String>(projects.size());
        for (GenericValue project : projects) {
            projectKeys.add(project.getString("key"));
        }
        return projectKeys;
    }

    public Collection<GenericValue> getProjects() {
        return ManagerFactory.getProjectManager().getProjects();
    }    
}
