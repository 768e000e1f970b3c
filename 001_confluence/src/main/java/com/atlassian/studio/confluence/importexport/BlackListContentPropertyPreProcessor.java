/*
 * Drops imported content properties whose name is on a block list set up at construction. Other
 * content properties pass through unchanged, and objects of any other type are not handled.
 */
package com.atlassian.studio.confluence.importexport;

import com.atlassian.confluence.importexport.ImportedObjectPreProcessor;
import com.atlassian.confluence.importexport.xmlimport.model.ImportedObject;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Exclude "content properties" that are in the black list.
 */
public class BlackListContentPropertyPreProcessor implements ImportedObjectPreProcessor
{

    private static final String CONTENT_PROPERTY_PACKAGE_NAME = "com.atlassian.confluence.content";
    private static final String CONTENT_PROPERTY_CLASS_NAME = "ContentProperty";
    private static final String CONTENT_PROPERTY_NAME_KEY = "name";

    private final Set<String> blackList;

    public BlackListContentPropertyPreProcessor(String... forbiddenKeys) {
        // Copied into an immutable set, so later changes to the caller's array don't affect
        // filtering, and duplicate keys collapse into one.
        blackList = ImmutableSet.copyOf(forbiddenKeys);
    }
    public boolean handles(ImportedObject importedObject) {
        return CONTENT_PROPERTY_PACKAGE_NAME.equals(importedObject.getPackageName()) &&
                CONTENT_PROPERTY_CLASS_NAME.equals(importedObject.getClassName());
    }

    public ImportedObject process(ImportedObject importedObject) {
        String contentPropertyName = importedObject.getStringProperty(CONTENT_PROPERTY_NAME_KEY);
        // Returning null removes the object from the import. This happens when the name is on the
        // block list and also when the property has no name. With a block list of {a}, a property
        // named a is dropped and one named b is kept.
        return (contentPropertyName != null && !blackList.contains(contentPropertyName)) ? importedObject : null;
    }
}
