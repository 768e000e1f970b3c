// Stand-in for the wiki host's ExportDescriptor: the exportDescriptor.properties of an export zip
// (exportType "space" or "all", spaceKey, buildNumber, defaultUsersGroup).
package com.atlassian.confluence.importexport.impl;

import com.atlassian.confluence.importexport.ImportExportException;
import com.atlassian.confluence.upgrade.BuildNumber;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ExportDescriptor {
    private final Properties properties;

    public ExportDescriptor(Properties properties) {
        this.properties = properties;
    }

    public static ExportDescriptor getExportDescriptor(File zip) throws ImportExportException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            ZipEntry entry = zipFile.getEntry("exportDescriptor.properties");
            if (entry == null) {
                throw new UnexpectedImportZipFileContents("<" + zip.getName() + "> holds no exportDescriptor.properties");
            }
            Properties properties = new Properties();
            try (InputStream in = zipFile.getInputStream(entry)) {
                properties.load(in);
            }
            return new ExportDescriptor(properties);
        } catch (IOException e) {
            throw new UnexpectedImportZipFileContents("<" + zip.getName() + "> is not a readable zip: " + e.getMessage());
        }
    }

    public boolean isSpaceImport() {
        return "space".equals(properties.getProperty("exportType"));
    }

    public String getSpaceKey() {
        return properties.getProperty("spaceKey");
    }

    /** Null when the descriptor names no build number. */
    public BuildNumber getBuildNumber() {
        String number = properties.getProperty("buildNumber");
        return number == null ? null : new BuildNumber(number);
    }

    public String getDefaultUserGroup() {
        return properties.getProperty("defaultUsersGroup");
    }
}
