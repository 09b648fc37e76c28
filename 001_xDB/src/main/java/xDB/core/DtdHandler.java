/*
 * Receives Xerces XNI DTD events during a document parse and builds two results. While the parser
 * is outside the external subset and not inside a parameter entity expansion, each declaration,
 * comment and PI is written back as DTD text. General entities and notations from every part of
 * the DTD are collected as Declaration records. At endDTD all of this goes to the DocumentContext
 * in one appendDoctype call. The external flag and the depth counter rely on Xerces calling the
 * start and end events in matched pairs.
 */
package xDB.core;

import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.XMLDTDHandler;
import org.apache.xerces.xni.XMLLocator;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XMLString;
import org.apache.xerces.xni.parser.XMLDTDSource;

/**
 * Receives the DTD of a parsed document: keeps the internal subset as text (the declarations
 * written out again, parameter entity references as references), and the general entities and
 * notations of both subsets, which become the Entity and Notation nodes of the document type.
 * Xerces itself expands the entities; validation against the DTD is not done here.
 */
public class DtdHandler implements XMLDTDHandler {

    /** An entity or notation declaration. */
    static final class Declaration {
        /**
         * An internal entity sets only name and value. An external entity sets the ids. An
         * unparsed entity also sets notation. A notation sets only name and ids.
         */
        final String name;
        final String publicId;
        final String systemId;
        final String notation;
        /** The replacement text of an internal entity. */
        final String value;

        Declaration(String name, String publicId, String systemId, String notation, String value) {
            this.name = name;
            this.publicId = publicId;
            this.systemId = systemId;
            this.notation = notation;
            this.value = value;
        }
    }

    private final DocumentContext document;
    /**
     * Kept only to satisfy the XMLDTDHandler source contract.
     */
    private XMLDTDSource source;

    private final StringBuilder internalSubset = new StringBuilder();
    /**
     * True from startExternalSubset until endExternalSubset, so that declarations coming from the
     * external DTD are not written as internal text.
     */
    private boolean external;
    /** Depth of parameter entity expansion: only what is written at depth 0 is kept as text. */
    private int depth;

    /**
     * General entities only, in declaration order, with no duplicate names. Notations are kept in
     * order with no duplicate check.
     */
    private final List<Declaration> entities = new ArrayList<Declaration>();
    private final List<Declaration> notations = new ArrayList<Declaration>();

    public DtdHandler(DocumentContext document) {
        this.document = document;
    }

    public void startDTD(XMLLocator locator, Augmentations augs) {
    }

    public void startParameterEntity(String name, XMLResourceIdentifier identifier, String encoding,
            Augmentations augs) {
        // The reference is written before depth rises, so the reference itself is kept at depth 0
        // while its expanded declarations are skipped. A name "%ents" or "ents" is written as
        // "%ents;".
        if (inInternalSubset())
            internalSubset.append(name.startsWith("%") ? name : "%" + name).append(";\n");
        depth++;
    }

    public void textDecl(String version, String encoding, Augmentations augs) {
    }

    public void endParameterEntity(String name, Augmentations augs) {
        depth--;
    }

    public void startExternalSubset(XMLResourceIdentifier identifier, Augmentations augs) {
        external = true;
    }

    /**
     * The catalog gives the text of an external entity (CatalogEntityResolver). Nothing to do: Xerces
     * reports the start of the external subset (startExternalSubset with its identifier) and of
     * parameter entities itself, so the catalog's text is not taken for the internal subset.
     */
    public void startExternalSubset() {
    }

    public void endExternalSubset(Augmentations augs) {
        external = false;
    }

    public void comment(XMLString text, Augmentations augs) {
        if (inInternalSubset())
            internalSubset.append("<!--").append(text).append("-->\n");
    }

    public void processingInstruction(String target, XMLString data, Augmentations augs) {
        if (inInternalSubset()) {
            internalSubset.append("<?").append(target);
            // With empty data the PI is written as "<?target?>", with no trailing space.
            if (data.length > 0)
                internalSubset.append(' ').append(data);
            internalSubset.append("?>\n");
        }
    }

    public void elementDecl(String name, String contentModel, Augmentations augs) {
        if (inInternalSubset())
            internalSubset.append("<!ELEMENT ").append(name).append(' ').append(contentModel).append(">\n");
    }

    public void startAttlist(String elementName, Augmentations augs) {
    }

    public void attributeDecl(String elementName, String attributeName, String type, String[] enumeration,
            String defaultType, XMLString defaultValue, XMLString nonNormalizedDefaultValue, Augmentations augs) {
        if (!inInternalSubset())
            return;
        internalSubset.append("<!ATTLIST ").append(elementName).append(' ').append(attributeName).append(' ');
        // A NOTATION type keeps its keyword before the list, as in NOTATION (gif|png). A plain
        // enumeration is written only as (a|b).
        if ("NOTATION".equals(type))
            internalSubset.append("NOTATION ");
        if ("ENUMERATION".equals(type) || "NOTATION".equals(type)) {
            internalSubset.append('(');
            for (int i = 0; i < enumeration.length; i++)
                internalSubset.append(i > 0 ? "|" : "").append(enumeration[i]);
            internalSubset.append(')');
        } else {
            internalSubset.append(type);
        }
        if (defaultType != null)
            internalSubset.append(' ').append(defaultType);
        // The non-normalized default is written, so the value reads as it did in the source. quote
        // picks the delimiter.
        if (defaultValue != null)
            internalSubset.append(' ').append(quote(nonNormalizedDefaultValue.toString()));
        internalSubset.append(">\n");
    }

    public void endAttlist(Augmentations augs) {
    }

    public void internalEntityDecl(String name, XMLString text, XMLString nonNormalizedText, Augmentations augs) {
        if (inInternalSubset())
            internalSubset.append("<!ENTITY ").append(entityName(name)).append(' ')
                    .append(quote(nonNormalizedText.toString())).append(">\n");
        // Parameter entities, whose names start with %, survive only as text and never become
        // Entity nodes.
        if (!name.startsWith("%"))
            addEntity(new Declaration(name, null, null, null, text.toString()));
    }

    public void externalEntityDecl(String name, XMLResourceIdentifier identifier, Augmentations augs) {
        if (inInternalSubset())
            internalSubset.append("<!ENTITY ").append(entityName(name)).append(' ').append(externalId(identifier))
                    .append(">\n");
        if (!name.startsWith("%"))
            addEntity(new Declaration(name, identifier.getPublicId(), identifier.getLiteralSystemId(), null, null));
    }

    public void unparsedEntityDecl(String name, XMLResourceIdentifier identifier, String notation,
            Augmentations augs) {
        if (inInternalSubset())
            internalSubset.append("<!ENTITY ").append(name).append(' ').append(externalId(identifier))
                    .append(" NDATA ").append(notation).append(">\n");
        // Unparsed entities are always general, so no % check is needed here.
        addEntity(new Declaration(name, identifier.getPublicId(), identifier.getLiteralSystemId(), notation, null));
    }

    public void notationDecl(String name, XMLResourceIdentifier identifier, Augmentations augs) {
        if (inInternalSubset())
            internalSubset.append("<!NOTATION ").append(name).append(' ').append(externalId(identifier))
                    .append(">\n");
        notations.add(new Declaration(name, identifier.getPublicId(), identifier.getLiteralSystemId(), null, null));
    }

    public void startConditional(short type, Augmentations augs) {
    }

    public void ignoredCharacters(XMLString text, Augmentations augs) {
    }

    public void endConditional(Augmentations augs) {
    }

    public void endDTD(Augmentations augs) {
        // Passes null when nothing was written. That includes a DOCTYPE that has only an external
        // subset.
        document.appendDoctype(internalSubset.length() > 0 ? internalSubset.toString() : null, entities, notations);
    }

    public void setDTDSource(XMLDTDSource source) {
        this.source = source;
    }

    public XMLDTDSource getDTDSource() {
        return source;
    }

    private boolean inInternalSubset() {
        // Text is kept only at the top level of the internal subset.
        return !external && depth == 0;
    }

    /** The first declaration of an entity is the one that counts. */
    private void addEntity(Declaration declaration) {
        // A linear scan per declaration, so a later redeclaration of the same name is dropped.
        for (Declaration entity : entities)
            if (entity.name.equals(declaration.name))
                return;
        entities.add(declaration);
    }

    private static String entityName(String name) {
        // Turns Xerces's "%ents" into the declaration form "% ents".
        return name.startsWith("%") ? "% " + name.substring(1) : name;
    }

    /** PUBLIC "p" "s", PUBLIC "p" (notations) or SYSTEM "s". */
    private static String externalId(XMLResourceIdentifier identifier) {
        String systemId = identifier.getLiteralSystemId();
        // Without a public id, SYSTEM is used. With one, the system literal is optional, since
        // notations may have PUBLIC alone.
        if (identifier.getPublicId() == null)
            return "SYSTEM " + quote(systemId);
        return "PUBLIC " + quote(identifier.getPublicId()) + (systemId != null ? " " + quote(systemId) : "");
    }

    private static String quote(String value) {
        // Uses double quotes unless the value contains one; then single quotes are used, as in
        // 'say "hi"'.
        return value.indexOf('"') < 0 ? '"' + value + '"' : '\'' + value + '\'';
    }
}
