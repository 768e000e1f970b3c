// Stand-in for the wiki host's ConfluenceFlavour: which flavour the instance currently runs as.
package com.atlassian.confluence.setup.settings;

public enum ConfluenceFlavour {
    ALACARTE, STANDALONE;

    private static volatile ConfluenceFlavour selected;

    public static ConfluenceFlavour selected() {
        return selected;
    }

    public static void setSelected(ConfluenceFlavour flavour) {
        selected = flavour;
    }
}
