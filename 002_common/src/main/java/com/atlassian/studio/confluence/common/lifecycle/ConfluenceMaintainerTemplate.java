package com.atlassian.studio.confluence.common.lifecycle;

import com.atlassian.confluence.event.events.admin.ImportFinishedEvent;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.studio.confluence.common.listener.ConfluenceImportListenerTemplate;

/**
 * A LifecycleAware class that performs its startup tasks after an import has completed as well as when it starts up
 */
public abstract class ConfluenceMaintainerTemplate extends ConfluenceImportListenerTemplate implements LifecycleAware
{
    public ConfluenceMaintainerTemplate(EventPublisher eventPublisher)
    {
        super(eventPublisher);
    }

    @Override
    public void onStart()
    {
        maintain();
    }

    @Override
    public void afterImport(ImportFinishedEvent event)
    {
        maintain();
    }

    /**
     * Called at startup and after every finished import, so implementations must cope with
     * repeated runs.
     */
    public abstract void maintain();

}
