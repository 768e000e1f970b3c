// Stand-in for a host entity that a space import refuses.
package com.atlassian.crowd.model.group;

public class InternalGroupAttribute {
}
