package xDB.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The content models of the element declarations of a DTD schema document, built on first use
 * (ContentModelAutomatonBuilder). A document's internal subset is layered over the cache of its
 * external subset: a name it does not declare is looked up there.
 */
public final class SchemaCache {

    private final SchemaDocument doc;

    private final SchemaCache base;

    private final Map<String, ContentModelAutomatonBuilder> contentModels = new HashMap<String, ContentModelAutomatonBuilder>();

    public SchemaCache(SchemaDocument doc, SchemaCache base) {
        this.doc = doc;
        this.base = base;
    }

    /**
     * The content model of the element: getContentType() 1 EMPTY, 2 ANY, 3 mixed (getMixedNames),
     * 4 element content (getAutomaton); null if the element is not declared.
     */
    public synchronized ContentModelAutomatonBuilder getContentModel(String elementName) {
        ContentModelAutomatonBuilder model = contentModels.get(elementName);
        if (model == null && !contentModels.containsKey(elementName)) {
            for (Iterator<ElementNode> it = doc.getDeclarations(true); it.hasNext() && model == null;) {
                ElementNode decl = it.next();
                if (decl.getTagName().equals("element") && decl.getAttribute("name").equals(elementName)) {
                    model = new ContentModelAutomatonBuilder();
                    if (decl.getFirstChildNode() == null) {
                        model.startDeclaration(ContentModelBuilder.DeclType.MIXED);
                        model.endDeclaration(ContentModelBuilder.DeclType.MIXED);
                    } else {
                        SchemaDocument.buildContentModel((ElementNode) decl.getFirstChildNode(), model);
                    }
                }
            }
            if (model == null && base != null)
                model = base.getContentModel(elementName);
            contentModels.put(elementName, model);
        }
        return model;
    }
}
