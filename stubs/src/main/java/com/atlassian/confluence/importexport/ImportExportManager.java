// Stand-in for the wiki host's importer: reads entities.xml from the export zip, passes each object through the
// context's pre-processor, makes spaces and pages of Space and Page objects, keeps the rest, hands each created
// entity to the context's post-processor and then runs the context's post-import tasks.
package com.atlassian.confluence.importexport;

import com.atlassian.confluence.importexport.xmlimport.model.ImportedObject;
import com.atlassian.confluence.importexport.xmlimport.model.ImportedProperty;
import com.atlassian.confluence.importexport.xmlimport.model.PrimitiveProperty;
import com.atlassian.confluence.importexport.xmlimport.model.ReferenceProperty;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.upgrade.BuildNumber;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImportExportManager {
    private final SpaceManager spaceManager;
    private BuildNumber oldestSpaceImportAllowed = new BuildNumber("0");
    private final List<ImportedObject> keptObjects = new CopyOnWriteArrayList<>();

    public ImportExportManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    public BuildNumber getOldestSpaceImportAllowed() {
        return oldestSpaceImportAllowed;
    }

    public void setOldestSpaceImportAllowed(BuildNumber oldestSpaceImportAllowed) {
        this.oldestSpaceImportAllowed = oldestSpaceImportAllowed;
    }

    /** The imported objects that became neither a space nor a page. */
    public List<ImportedObject> getKeptObjects() {
        return keptObjects;
    }

    /**
     * Unlike the host, which stores every imported entity through its persistence layer, this stub
     * builds only spaces and pages. Only spaces go through the SpaceManager; pages are just
     * attached to the space whose id their space reference names, and every other object stays in
     * memory in keptObjects.
     */
    public void doImport(ImportContext context) throws ImportExportException {
        Map<String, Space> spacesById = new HashMap<>();
        List<ImportedObject> pages = new ArrayList<>();
        for (ImportedObject object : readEntities(context)) {
            ImportedObjectPreProcessor preProcessor = context.getPreProcessor();
            if (preProcessor != null && preProcessor.handles(object)) {
                object = preProcessor.process(object);
            }
            if (object == null) {
                continue;
            }
            if ("Space".equals(object.getClassName())) {
                Space space = new Space(object.getStringProperty("key"));
                space.setName(object.getStringProperty("name"));
                spacesById.put(object.getStringProperty("id"), space);
                spaceManager.saveSpace(space);
                postProcess(context, space);
            } else if ("Page".equals(object.getClassName())) {
                pages.add(object);
            } else {
                keptObjects.add(object);
            }
        }
        for (ImportedObject object : pages) {
            Page page = new Page();
            page.setTitle(object.getStringProperty("title"));
            ReferenceProperty spaceReference = object.getReferenceProperty("space");
            Space space = spaceReference == null ? null : spacesById.get(spaceReference.getId());
            if (space != null) {
                page.setSpace(space);
                space.getPages().add(page);
            }
            postProcess(context, page);
        }
        for (PostImportTask task : context.getPostImportTasks()) {
            task.execute(context);
        }
    }

    private static void postProcess(ImportContext context, Object entity) {
        if (context.getPostProcessor() != null) {
            context.getPostProcessor().process(entity);
        }
    }

    private static List<ImportedObject> readEntities(ImportContext context) throws ImportExportException {
        try (ZipInputStream zip = new ZipInputStream(context.getZipUrl().openStream())) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if ("entities.xml".equals(entry.getName())) {
                    return parse(zip);
                }
            }
        } catch (IOException e) {
            throw new ImportExportException("Could not read " + context.getZipUrl(), e);
        }
        throw new ImportExportException("No entities.xml in " + context.getZipUrl());
    }

    private static List<ImportedObject> parse(InputStream in) throws ImportExportException {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            List<ImportedObject> objects = new ArrayList<>();
            for (Element object : children(root, "object")) {
                List<ImportedProperty> properties = new ArrayList<>();
                for (Element child : children(object, null)) {
                    String name = child.hasAttribute("name") ? child.getAttribute("name") : child.getTagName();
                    List<Element> reference = children(child, "id");
                    if ("id".equals(child.getTagName())) {
                        properties.add(new PrimitiveProperty(name, "long", child.getTextContent().trim()));
                    } else if (!reference.isEmpty()) {
                        properties.add(new ReferenceProperty(name, child.getAttribute("package"), child.getAttribute("class"),
                                reference.get(0).getTextContent().trim()));
                    } else {
                        properties.add(new PrimitiveProperty(name, child.getAttribute("type"), child.getTextContent()));
                    }
                }
                objects.add(new ImportedObject(object.getAttribute("class"), object.getAttribute("package"), properties,
                        Collections.emptySet()));
            }
            return objects;
        } catch (Exception e) {
            throw new ImportExportException("Could not parse entities.xml: " + e.getMessage(), e);
        }
    }

    private static List<Element> children(Element parent, String tagName) {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && (tagName == null || tagName.equals(((Element) node).getTagName()))) {
                elements.add((Element) node);
            }
        }
        return elements;
    }
}
