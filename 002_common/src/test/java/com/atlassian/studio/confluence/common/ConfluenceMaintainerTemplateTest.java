/*
 * Checks that the maintainer template runs maintain once when onStart is called and once for each
 * ImportFinishedEvent it receives, and ignores other events.
 */
package com.atlassian.studio.confluence.common;

import com.atlassian.confluence.event.events.admin.ImportFinishedEvent;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.studio.confluence.common.lifecycle.ConfluenceMaintainerTemplate;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ConfluenceMaintainerTemplateTest
{
    @Test
    public void maintainsOnStartAndAfterEachFinishedImportOnly()
    {
        EventPublisher publisher = new EventPublisher();
        // A one-element array lets the anonymous subclass count runs, since a captured local must
        // be effectively final.
        final int[] runs = {0};
        ConfluenceMaintainerTemplate maintainer = new ConfluenceMaintainerTemplate(publisher)
        {
            @Override
            public void maintain()
            {
                runs[0]++;
            }

            @Override
            public void onStop()
            {
            }
        };

        maintainer.onStart();
        assertEquals(1, runs[0]);
        publisher.publish(new ImportFinishedEvent(this, null));
        publisher.publish(new ImportFinishedEvent(this, null));
        // One run from onStart plus two finished imports gives 3.
        assertEquals(3, runs[0]);
        publisher.publish("another event");
        assertEquals(3, runs[0]);
    }
}
