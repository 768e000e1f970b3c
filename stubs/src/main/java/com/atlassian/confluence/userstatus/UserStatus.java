// Stand-in for the wiki host's entity UserStatus: only its name is used, to refuse it in a space import.
package com.atlassian.confluence.userstatus;

public class UserStatus {
}
