// Stand-in for the wiki host's entity ConfluenceRememberMeToken: only its name is used, to refuse it in a space import.
package com.atlassian.confluence.user.persistence.dao;

public class ConfluenceRememberMeToken {
}
