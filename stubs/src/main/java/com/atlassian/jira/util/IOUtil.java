// Stand-in for the issue tracker's IOUtil: quiet closing of readers and writers.
package com.atlassian.jira.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

public class IOUtil {
    public static void shutdownReader(Reader reader) {
        close(reader);
    }

    public static void shutdownWriter(Writer writer) {
        close(writer);
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // closing quietly
            }
        }
    }
}
