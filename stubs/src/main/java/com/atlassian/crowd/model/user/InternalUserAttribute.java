// Stand-in for the user directory's entity InternalUserAttribute: only its name is used, to refuse it in a space import.
package com.atlassian.crowd.model.user;

public class InternalUserAttribute {
}
