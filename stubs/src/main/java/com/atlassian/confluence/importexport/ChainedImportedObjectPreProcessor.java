// Stand-in for the wiki host's chained pre-processor: each pre-processor that handles the object processes it, in order, until one drops it.
package com.atlassian.confluence.importexport;

import com.atlassian.confluence.importexport.xmlimport.model.ImportedObject;

import java.util.List;

public class ChainedImportedObjectPreProcessor implements ImportedObjectPreProcessor {
    private final List<ImportedObjectPreProcessor> preProcessors;

    public ChainedImportedObjectPreProcessor(List<ImportedObjectPreProcessor> preProcessors) {
        this.preProcessors = preProcessors;
    }

    @Override
    public boolean handles(ImportedObject object) {
        for (ImportedObjectPreProcessor preProcessor : preProcessors) {
            if (preProcessor.handles(object)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ImportedObject process(ImportedObject object) {
        for (ImportedObjectPreProcessor preProcessor : preProcessors) {
            if (object == null) {
                break;
            }
            if (preProcessor.handles(object)) {
                object = preProcessor.process(object);
            }
        }
        return object;
    }
}
