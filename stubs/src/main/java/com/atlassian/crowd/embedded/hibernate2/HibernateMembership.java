// Stand-in for a host entity that a space import refuses.
package com.atlassian.crowd.embedded.hibernate2;

public class HibernateMembership {
}
