// Stand-in for the wiki host's entity PluginData: only its name is used, to refuse it in a space import.
package com.atlassian.confluence.plugin.persistence;

public class PluginData {
}
