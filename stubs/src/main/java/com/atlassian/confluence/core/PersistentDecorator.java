// Stand-in for the wiki host's entity PersistentDecorator: only its name is used, to refuse it in a space import.
package com.atlassian.confluence.core;

public class PersistentDecorator {
}
