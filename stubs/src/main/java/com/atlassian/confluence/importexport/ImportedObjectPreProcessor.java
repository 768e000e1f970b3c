// Stand-in for the wiki host's import pre-processor: may rewrite an imported object, or drop it by returning null.
package com.atlassian.confluence.importexport;

import com.atlassian.confluence.importexport.xmlimport.model.ImportedObject;

public interface ImportedObjectPreProcessor {
    boolean handles(ImportedObject object);

    ImportedObject process(ImportedObject object);
}
