package xDB.core;

import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xs.XSModel;
import org.w3c.dom.Node;
import org.w3c.dom.as.ASModel;

/**
 * The DOM-AS model of a schema document: a DTD (with or without its external subset) or an
 * XML Schema, whose components come from the catalog's grammar of its target namespace.
 */
public class SchemaModelView extends AbstractASObject implements ASModel {

    public SchemaModelView(Node relatedNode, SchemaDocument asDoc, boolean internalSubsetOnly) {
        super((short) 6, relatedNode, asDoc, internalSubsetOnly);
    }

    /** The model's name: the schema id (public id) of its document. */
    @Override
    public String getObjectName() {
        return getASDocument().getSchemaId();
    }

    @Override
    public void setObjectName(String name) {
        getASDocument().setSchemaId(name);
    }

    @Override
    public String getNamespaceURI() {
        return getASDocument().getTargetNamespace();
    }

    public boolean representsXMLSchema() {
        return getASDocument().representsXMLSchema();
    }

    /** The components of an XML Schema model; null for a DTD. */
    public XSModel getXSModel() {
        if (!representsXMLSchema())
            return null;
        SchemaDocument doc = getASDocument();
        Grammar grammar = doc.getCatalog().getGrammarStore().getGrammar(doc.getTargetNamespace());
        return grammar instanceof SchemaGrammar ? ((SchemaGrammar) grammar).toXSModel() : null;
    }
}
