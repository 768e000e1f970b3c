// Stand-in for the embedded user directory's group.
package com.atlassian.crowd.embedded.api;

public interface Group {
    String getName();
}
