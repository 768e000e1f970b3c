// Stand-in for the issue tracker's application-link KeyAssociations: a project's associations, the first one primary.
package com.atlassian.applinks;

import java.util.ArrayList;
import java.util.List;

public class KeyAssociations {
    private final List<KeyAssociation> associations = new ArrayList<>();

    public KeyAssociation getPrimary() {
        return associations.isEmpty() ? null : associations.get(0);
    }

    public void add(KeyAssociation association) {
        associations.add(association);
    }
}
