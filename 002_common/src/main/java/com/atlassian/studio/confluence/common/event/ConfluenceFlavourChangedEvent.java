/*
 * Immutable value holding the Confluence flavour before and after a change; the flavour service
 * publishes it only when the two differ.
 */
package com.atlassian.studio.confluence.common.event;

import com.atlassian.confluence.setup.settings.ConfluenceFlavour;

public class ConfluenceFlavourChangedEvent
{
    private final ConfluenceFlavour oldFlavour;
    private final ConfluenceFlavour newFlavour;

    public ConfluenceFlavourChangedEvent(ConfluenceFlavour oldFlavour, ConfluenceFlavour newFlavour)
    {
        this.oldFlavour = oldFlavour;
        this.newFlavour = newFlavour;
    }

    public ConfluenceFlavour getOldFlavour()
    {
        return oldFlavour;
    }

    public ConfluenceFlavour getNewFlavour()
    {
        return newFlavour;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ConfluenceFlavourChangedEvent that = (ConfluenceFlavourChangedEvent) o;

        // Compared with != so two events are equal only when both fields hold the very same
        // flavour instances.
        if (newFlavour != that.newFlavour) return false;
        if (oldFlavour != that.oldFlavour) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Combines both fields with the usual multiply-by-31 step, so swapping old and new
        // generally changes the hash; it reads both fields directly and so needs them non-null.
        int result = oldFlavour.hashCode();
        result = 31 * result + newFlavour.hashCode();
        return result;
    }

    @Override
    public String toString()
    {
        final StringBuffer sb = new StringBuffer();
        sb.append("DefaultConfluenceFlavourChangedEvent");
        sb.append("{oldFlavour=").append(oldFlavour);
        sb.append(", newFlavour=").append(newFlavour);
        sb.append('}');
        return sb.toString();
    }
}
