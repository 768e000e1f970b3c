package com.atlassian.studio.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * The read only and read write permissions for a repository
 */
public class RepositoryPermissions
{
    /**
     * Both are HashSet copies: duplicates collapse, and after construction no group is in both
     * sets.
     */
    private final Collection<String> readOnlyGroups;
    private final Collection<String> readWriteGroups;

    /**
     * Construct a RepositoryPermissions instance with the specified read and write groups
     * @param readOnlyGroups groups who will be allowed read only access. Groups present in readWriteGroups will get write access, even If it also exists in readOnlyGroups.
     * @param readWriteGroups groups who will be allowed read/write access. A group here will get write access, even if it also exists in readOnlyGroups
     */
    public RepositoryPermissions(Collection<String> readOnlyGroups, Collection<String> readWriteGroups)
    {
        // Copies protect this object from later changes to the caller's collections. A null
        // argument throws NullPointerException.
        this.readOnlyGroups = new HashSet<String>(readOnlyGroups);
        this.readWriteGroups = new HashSet<String>(readWriteGroups);

        // Remove any read only groups which are also in the read write groups
        this.readOnlyGroups.removeAll(this.readWriteGroups);
    }

    public Collection<String> getReadOnlyGroups()
    {
        // Returns a fresh list that callers may change freely. Its order follows the HashSet and
        // is not stable.
        return new ArrayList<String>(readOnlyGroups);
    }

    public Collection<String> getReadWriteGroups()
    {
        return new ArrayList<String>(readWriteGroups);
    }

    /**
     * True when no group has any access.
     */
    public boolean isEmpty()
    {
        return readWriteGroups.isEmpty() && readOnlyGroups.isEmpty();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        RepositoryPermissions that = (RepositoryPermissions) o;

        // Set equality ignores order and duplicates, so permissions built from differently ordered
        // lists are equal.
        if (!readOnlyGroups.equals(that.readOnlyGroups))
        {
            return false;
        }
        if (!readWriteGroups.equals(that.readWriteGroups))
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = readOnlyGroups.hashCode();
        result = 31 * result + readWriteGroups.hashCode();
        return result;
    }

    @Override
    public String toString()
    {
        return "RepositoryPermissions(readOnlyGroups=" + readOnlyGroups + ", readWriteGroups=" + readWriteGroups + ")";
    }
}
