// Stand-in for the host's bootstrap manager: keeps its state and properties in the application configuration.
package com.atlassian.config.bootstrap;

import com.atlassian.config.ApplicationConfiguration;
import com.atlassian.config.ConfigurationException;

public class AtlassianBootstrapManager {
    private final ApplicationConfiguration applicationConfig;

    public AtlassianBootstrapManager(ApplicationConfiguration applicationConfig) {
        this.applicationConfig = applicationConfig;
    }

    public ApplicationConfiguration getApplicationConfig() {
        return applicationConfig;
    }

    public boolean isSetupComplete() {
        return applicationConfig.isSetupComplete();
    }

    public void setSetupComplete(boolean setupComplete) {
        applicationConfig.setSetupComplete(setupComplete);
    }

    public void setProperty(String key, Object value) {
        applicationConfig.setProperty(key, value);
    }

    public void save() throws ConfigurationException {
        applicationConfig.save();
    }

    /** Binds the named datasource with its dialect; fails when there is no dialect. */
    public void bootstrapDatasource(String datasourceName, String dialect) throws BootstrapException {
        if (dialect == null) {
            throw new BootstrapException("No database dialect for datasource " + datasourceName);
        }
        applicationConfig.setProperty("hibernate.connection.datasource", datasourceName);
        applicationConfig.setProperty("hibernate.dialect", dialect);
    }
}
