/*
 * Turns one DTD into the children of a schema document's root element. parse builds a Xerces
 * pipeline and gives the DTD source to the entity resolver. It then parses a one-line wrapper
 * document whose DOCTYPE names SCHEMA_PARSE_ID, so Xerces reads the DTD as its external subset and
 * calls this handler for each declaration. Each callback appends one element through declare, in
 * the order Xerces reports them. Element content models are parsed again with the ANTLR
 * EltDeclarationParser and mapped to particles. Any parse, read or content-model failure reaches
 * the caller as an LSException with PARSE_ERR and the original cause.
 */
package xDB.core;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.Tree;
import org.apache.xerces.parsers.XML11Configuration;
import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.XMLDTDHandler;
import org.apache.xerces.xni.XMLLocator;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XMLString;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLDTDSource;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLParseException;
import org.w3c.dom.ls.LSException;

/**
 * Reads a DTD into the declarations of a DTD schema document, the form SchemaDocument reads and
 * writes back as DTD text: under its document element, &lt;element name&gt; with a
 * &lt;complexType content="empty|mixed|elementOnly"&gt; (no content attribute: ANY) holding the
 * particles (&lt;element ref&gt;, &lt;sequence&gt;, &lt;choice&gt; with minOccurs="0" and
 * maxOccurs="unbounded" for ?, * and +), &lt;attribute ext:element name type use value&gt; (an
 * enumeration as &lt;simpleType&gt;&lt;enumeration value&gt;), &lt;ext:entity ext:name ext:value
 * ext:public ext:system&gt; (an &lt;ext:notation ref&gt; child for NDATA), &lt;notation name public
 * system&gt;, &lt;annotation&gt;&lt;documentation&gt; for comments and &lt;ext:pi&gt;. Parameter
 * entities are expanded: the declarations are those Xerces reports. The DTD is read as the
 * external subset of a document whose public id CatalogEntityResolver answers with it.
 */
public final class DtdSchemaHandler implements XMLDTDHandler {

    /**
     * The public id that parse writes into the wrapper's DOCTYPE.
     */
    static final String SCHEMA_PARSE_ID = "minetra:schemaparse356";

    private final SchemaDocument doc;

    /**
     * Cached at construction, so the schema document must already have its document element. Every
     * declaration is appended to it.
     */
    private final ElementNode root;

    private XMLDTDSource source;

    private DtdSchemaHandler(SchemaDocument doc) {
        this.doc = doc;
        this.root = doc.getDocumentElement();
    }

    /** Reads the DTD into the (empty) schema document; a DTD that is not well-formed throws LSException. */
    public static void parse(SchemaDocument doc, XMLInputSource dtd) {
        DomConfig config = new DomConfig();
        CatalogEntityResolver resolver = new CatalogEntityResolver(config, null, null);
        resolver.setSchemaSource(dtd);
        XML11Configuration pipeline = new XML11Configuration();
        pipeline.setProperty("http://apache.org/xml/properties/internal/entity-resolver", resolver);
        pipeline.setProperty("http://apache.org/xml/properties/internal/error-handler", new XmlErrorCollector(null));
        pipeline.setDTDHandler(new DtdSchemaHandler(doc));
        // The wrapper is parsed under the DTD's system id, which then appears in error locations.
        String wrapper = "<!DOCTYPE schema PUBLIC \"" + SCHEMA_PARSE_ID + "\" \"schema.dtd\"><schema/>";
        try {
            pipeline.parse(new XMLInputSource(null, dtd.getSystemId(), null, new StringReader(wrapper), null));
        } catch (XMLParseException e) {
            // Produces messages like "file:/a.dtd:12:5: message".
            throw failed(e.getExpandedSystemId() + ":" + e.getLineNumber() + ":" + e.getColumnNumber() + ": "
                    + e.getMessage(), e);
        } catch (XNIException e) {
            throw failed(e.getMessage(), e);
        } catch (IOException e) {
            throw failed("Cannot read " + dtd.getSystemId() + ": " + e, e);
        }
    }

    private static LSException failed(String message, Exception cause) {
        LSException error = new LSException(LSException.PARSE_ERR, message);
        error.initCause(cause);
        return error;
    }

    /**
     * Appending in callback order makes the schema follow the order of the DTD.
     */
    private ElementNode declare(String tag) {
        ElementNode decl = doc.createElement(tag);
        root.appendChild(decl);
        return decl;
    }

    public void elementDecl(String name, String contentModel, Augmentations augs) {
        ElementNode decl = declare("element");
        decl.setAttribute("name", name);
        ElementNode type = doc.createElement("complexType");
        decl.appendChild(type);
        Tree tree;
        try {
            // Parses the content model text that Xerces reports, such as "(a,b?)*", into an ANTLR
            // tree rooted at the operator.
            tree = (Tree) new EltDeclarationParser(new CommonTokenStream(new EltDeclarationLexer(contentModel)))
                    .contentspec().getTree();
        } catch (RecognitionException e) {
            throw new XNIException("Content model of " + name + ": " + contentModel, e);
        }
        switch (tree.getType()) {
        case 4: // EMPTY
            type.setAttribute("content", "empty");
            break;
        case 5: // ANY
            break;
        case 7: // (#PCDATA)
            type.setAttribute("content", "mixed");
            break;
        default:
            // For (#PCDATA|a|b)*, the PIPE chain is flattened and only NAME operands become
            // children. This gives a mixed complexType holding element name="a" and element
            // name="b", with name rather than ref.
            if (tree.getType() == EltDeclarationLexer.TIMES && isMixed(tree.getChild(0))) {
                type.setAttribute("content", "mixed");
                List<Tree> names = new ArrayList<Tree>();
                flatten(tree.getChild(0), EltDeclarationLexer.PIPE, names);
                for (Tree n : names) {
                    if (n.getType() == EltDeclarationLexer.NAME) {
                        ElementNode e = doc.createElement("element");
                        e.setAttribute("name", n.getText());
                        type.appendChild(e);
                    }
                }
            } else {
                // Any other model becomes one top particle: (a,(b|c)*,d?)+ gives a sequence with
                // maxOccurs unbounded, holding a ref a, a choice with minOccurs 0 and maxOccurs
                // unbounded, and a ref d with minOccurs 0.
                type.setAttribute("content", "elementOnly");
                type.appendChild(particle(tree));
            }
        }
    }

    /** (#PCDATA|a|b)*: PIPE(PIPE(PCDATA a) b) under TIMES, or PCDATA alone. */
    private static boolean isMixed(Tree tree) {
        // PIPE nests to the left, so #PCDATA is the leftmost leaf.
        while (tree.getType() == EltDeclarationLexer.PIPE)
            tree = tree.getChild(0);
        return tree.getType() == EltDeclarationLexer.PCDATA;
    }

    /** The operands of nested operators of one kind, left to right. */
    private static void flatten(Tree tree, int type, List<Tree> result) {
        // PIPE(PIPE(a, b), c) gives [a, b, c]. A nested operator of another kind stays as one
        // operand and is handled by the recursion in particle.
        if (tree.getType() == type) {
            for (int i = 0; i < tree.getChildCount(); i++)
                flatten(tree.getChild(i), type, result);
        } else {
            result.add(tree);
        }
    }

    private ElementNode particle(Tree tree) {
        String minOccurs = null, maxOccurs = null;
        // Maps ? to minOccurs 0, * to minOccurs 0 with maxOccurs unbounded, and + to maxOccurs
        // unbounded. With no suffix, neither attribute is set.
        switch (tree.getType()) {
        case EltDeclarationLexer.QUESTION_MARK:
            minOccurs = "0";
            tree = tree.getChild(0);
            break;
        case EltDeclarationLexer.TIMES:
            minOccurs = "0";
            maxOccurs = "unbounded";
            tree = tree.getChild(0);
            break;
        case EltDeclarationLexer.PLUS:
            maxOccurs = "unbounded";
            tree = tree.getChild(0);
            break;
        default:
        }
        ElementNode particle;
        if (tree.getType() == EltDeclarationLexer.NAME) {
            particle = doc.createElement("element");
            particle.setAttribute("ref", tree.getText());
        } else {
            // A PIPE becomes a choice and any other operator a sequence. Flattening by the tree's
            // own type puts a, b, c under one sequence, and each member recurses.
            particle = doc.createElement(tree.getType() == EltDeclarationLexer.PIPE ? "choice" : "sequence");
            List<Tree> members = new ArrayList<Tree>();
            flatten(tree, tree.getType(), members);
            for (Tree member : members)
                particle.appendChild(particle(member));
        }
        if (minOccurs != null)
            particle.setAttribute("minOccurs", minOccurs);
        if (maxOccurs != null)
            particle.setAttribute("maxOccurs", maxOccurs);
        return particle;
    }

    public void attributeDecl(String elementName, String attributeName, String type, String[] enumeration,
            String defaultType, XMLString defaultValue, XMLString nonNormalizedDefaultValue, Augmentations augs) {
        ElementNode decl = declare("attribute");
        decl.setAttribute("ext:element", elementName);
        decl.setAttribute("name", attributeName);
        // An enumeration becomes a simpleType of enumeration children. A NOTATION type stays
        // inline, as "NOTATION (gif|png)".
        if ("ENUMERATION".equals(type)) {
            ElementNode simpleType = doc.createElement("simpleType");
            decl.appendChild(simpleType);
            for (String value : enumeration) {
                ElementNode e = doc.createElement("enumeration");
                e.setAttribute("value", value);
                simpleType.appendChild(e);
            }
        } else if ("NOTATION".equals(type)) {
            decl.setAttribute("type", "NOTATION (" + String.join("|", enumeration) + ")");
        } else {
            decl.setAttribute("type", type);
        }
        // #REQUIRED gives use="required", and #IMPLIED sets no use. A default value gives
        // use="fixed" for #FIXED and otherwise use="default", with the normalized value.
        if ("#REQUIRED".equals(defaultType)) {
            decl.setAttribute("use", "required");
        } else if (!"#IMPLIED".equals(defaultType) && defaultValue != null) {
            decl.setAttribute("use", "#FIXED".equals(defaultType) ? "fixed" : "default");
            decl.setAttribute("value", defaultValue.toString());
        }
    }

    public void internalEntityDecl(String name, XMLString text, XMLString nonNormalizedText, Augmentations augs) {
        ElementNode decl = declare("ext:entity");
        decl.setAttribute("ext:name", name);
        // Records parameter entities as well as general ones, under the name Xerces reports. The
        // value is the normalized replacement text.
        decl.setAttribute("ext:value", text.toString());
    }

    public void externalEntityDecl(String name, XMLResourceIdentifier identifier, Augmentations augs) {
        ElementNode decl = declare("ext:entity");
        decl.setAttribute("ext:name", name);
        if (identifier.getPublicId() != null)
            decl.setAttribute("ext:public", identifier.getPublicId());
        // Prefers the expanded, absolute system id, while notationDecl records the literal one.
        String systemId = identifier.getExpandedSystemId() != null ? identifier.getExpandedSystemId()
                : identifier.getLiteralSystemId();
        if (systemId != null)
            decl.setAttribute("ext:system", systemId);
    }

    public void unparsedEntityDecl(String name, XMLResourceIdentifier identifier, String notation,
            Augmentations augs) {
        // externalEntityDecl appended the ext:entity last, so getLastChild is that element and
        // receives the notation reference.
        externalEntityDecl(name, identifier, augs);
        ElementNode ref = doc.createElement("ext:notation");
        ref.setAttribute("ref", notation);
        ((ElementNode) root.getLastChild()).appendChild(ref);
    }

    public void notationDecl(String name, XMLResourceIdentifier identifier, Augmentations augs) {
        ElementNode decl = declare("notation");
        decl.setAttribute("name", name);
        if (identifier.getPublicId() != null)
            decl.setAttribute("public", identifier.getPublicId());
        if (identifier.getLiteralSystemId() != null)
            decl.setAttribute("system", identifier.getLiteralSystemId());
    }

    public void comment(XMLString text, Augmentations augs) {
        ElementNode documentation = doc.createElement("documentation");
        documentation.appendChild(doc.createTextNode(text.toString()));
        // Each comment becomes its own annotation holding a documentation text node.
        declare("annotation").appendChild(documentation);
    }

    public void processingInstruction(String target, XMLString data, Augmentations augs) {
        ElementNode decl = declare("ext:pi");
        decl.setAttribute("ext:target", target);
        decl.setAttribute("ext:data", data.toString());
    }

    /**
     * The callbacks up to endDTD record nothing, because declarations already arrive with
     * parameter entities expanded.
     */
    public void startDTD(XMLLocator locator, Augmentations augs) {
    }

    public void startParameterEntity(String name, XMLResourceIdentifier identifier, String encoding,
            Augmentations augs) {
    }

    public void textDecl(String version, String encoding, Augmentations augs) {
    }

    public void endParameterEntity(String name, Augmentations augs) {
    }

    public void startExternalSubset(XMLResourceIdentifier identifier, Augmentations augs) {
    }

    public void endExternalSubset(Augmentations augs) {
    }

    public void startAttlist(String elementName, Augmentations augs) {
    }

    public void endAttlist(Augmentations augs) {
    }

    public void startConditional(short type, Augmentations augs) {
    }

    public void ignoredCharacters(XMLString text, Augmentations augs) {
    }

    public void endConditional(Augmentations augs) {
    }

    public void endDTD(Augmentations augs) {
    }

    public void setDTDSource(XMLDTDSource source) {
        // Kept only to satisfy the XMLDTDHandler source contract.
        this.source = source;
    }

    public XMLDTDSource getDTDSource() {
        return source;
    }
}
