// Stand-in for the user directory's entity InternalGroup: only its name is used, to refuse it in a space import.
package com.atlassian.crowd.model.group;

public class InternalGroup {
}
