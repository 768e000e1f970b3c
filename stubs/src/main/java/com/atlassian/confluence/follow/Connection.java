// Stand-in for the wiki host's entity Connection: only its name is used, to refuse it in a space import.
package com.atlassian.confluence.follow;

public class Connection {
}
