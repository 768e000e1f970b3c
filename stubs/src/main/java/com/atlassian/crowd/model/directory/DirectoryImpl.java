// Stand-in for the user directory's entity DirectoryImpl: only its name is used, to refuse it in a space import.
package com.atlassian.crowd.model.directory;

public class DirectoryImpl {
}
