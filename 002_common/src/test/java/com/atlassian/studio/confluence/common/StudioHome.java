/*
 * JUnit rule that gives each test an empty studio home and writes studio.properties into it from
 * key-value pairs.
 */
package com.atlassian.studio.confluence.common;

import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/** A studio home in a temp folder, named by the studio.home system property while a test runs. */
public class StudioHome extends TemporaryFolder
{
    @Override
    protected void before() throws Throwable
    {
        // The folder must exist before its path is published as studio.home.
        super.before();
        System.setProperty("studio.home", getRoot().getPath());
    }

    @Override
    protected void after()
    {
        System.clearProperty("studio.home");
        super.after();
    }

    public void write(String... keysAndValues) throws IOException
    {
        Properties properties = new Properties();
        // Arguments alternate key and value, so an odd count fails on the missing value; each call
        // writes a fresh file and drops the keys of earlier calls.
        for (int i = 0; i < keysAndValues.length; i += 2)
        {
            properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        try (OutputStream out = new FileOutputStream(new File(getRoot(), "studio.properties")))
        {
            properties.store(out, null);
        }
    }
}
