// Stand-in for the wiki host's entity UserLoginInfo: only its name is used, to refuse it in a space import.
package com.atlassian.confluence.security.persistence.dao.hibernate;

public class UserLoginInfo {
}
