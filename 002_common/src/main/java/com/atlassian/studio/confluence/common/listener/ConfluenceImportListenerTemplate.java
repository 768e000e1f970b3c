package com.atlassian.studio.confluence.common.listener;

import com.atlassian.confluence.event.events.admin.ImportFinishedEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

/**
 * Registers itself with the event publisher and hands every finished import to {@link #afterImport}.
 */
public abstract class ConfluenceImportListenerTemplate
{
    public ConfluenceImportListenerTemplate(EventPublisher eventPublisher)
    {
        eventPublisher.register(this);
    }

    @EventListener
    public void onImportFinished(ImportFinishedEvent event)
    {
        afterImport(event);
    }

    public abstract void afterImport(ImportFinishedEvent event);
}
