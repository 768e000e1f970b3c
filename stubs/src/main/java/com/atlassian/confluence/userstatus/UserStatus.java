// Stand-in for a host entity that a space import refuses.
package com.atlassian.confluence.userstatus;

public class UserStatus {
}
