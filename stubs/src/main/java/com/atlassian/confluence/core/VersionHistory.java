// Stand-in for a host entity that a space import refuses.
package com.atlassian.confluence.core;

public class VersionHistory {
}
