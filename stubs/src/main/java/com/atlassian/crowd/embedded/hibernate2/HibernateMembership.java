// Stand-in for the user directory's entity HibernateMembership: only its name is used, to refuse it in a space import.
package com.atlassian.crowd.embedded.hibernate2;

public class HibernateMembership {
}
