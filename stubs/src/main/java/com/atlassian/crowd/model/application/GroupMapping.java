// Stand-in for the user directory's entity GroupMapping: only its name is used, to refuse it in a space import.
package com.atlassian.crowd.model.application;

public class GroupMapping {
}
