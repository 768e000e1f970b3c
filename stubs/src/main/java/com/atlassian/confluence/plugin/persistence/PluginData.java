// Stand-in for a host entity that a space import refuses.
package com.atlassian.confluence.plugin.persistence;

public class PluginData {
}
