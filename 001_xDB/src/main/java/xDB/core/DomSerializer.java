/*
 * Serializes DOM nodes as XML text. The public write methods choose a destination and an encoding,
 * then write(Node, Writer, String) starts a Writing run with an encoder for that charset; the run
 * walks the tree recursively and the writer is flushed at the end. Writing keeps a stack of
 * namespace scopes, one per open element, and writes a declaration only where the binding in scope
 * differs from the one a name needs; generated prefixes NS1, NS2 and so on are numbered within the
 * run. The escape method decides which characters become entity or character references.
 */
package xDB.core;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSException;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.w3c.dom.ls.LSSerializerFilter;

/**
 * The LSSerializer of a library (LibraryNode.createLSSerializer): writes stored documents and nodes
 * as XML text. Namespace declarations that the output needs and the nodes do not carry are added
 * (namespace fixup); "format-pretty-print" indents element-only content, and "xml-declaration"
 * writes the XML declaration of a document. Characters the output encoding cannot hold are
 * written as character references.
 */
public class DomSerializer implements LSSerializer {

    /**
     * Attributes in this namespace are declarations: they enter the element's scope and are
     * written unchanged.
     */
    private static final String XMLNS = "http://www.w3.org/2000/xmlns/";
    /**
     * Bound to the prefix "xml" in the root scope, so names using that prefix never get a
     * declaration.
     */
    private static final String XML = "http://www.w3.org/XML/1998/namespace";

    /**
     * Supplies "error-handler", "format-pretty-print" and "xml-declaration"; each serializer has
     * its own.
     */
    private final DomConfig config = new DomConfig();
    /**
     * Written after the XML declaration, between top-level document children, before an internal
     * subset and around indented children.
     */
    private String newLine = "\n";

    /** A plain LSOutput (LibraryNode.createLSOutput). */
    public static class Output implements LSOutput {
        /**
         * The write method tries the character stream first, then the byte stream, then the system
         * id.
         */
        private Writer characterStream;
        private OutputStream byteStream;
        private String systemId;
        private String encoding;

        public Writer getCharacterStream() {
            return characterStream;
        }

        public void setCharacterStream(Writer characterStream) {
            this.characterStream = characterStream;
        }

        public OutputStream getByteStream() {
            return byteStream;
        }

        public void setByteStream(OutputStream byteStream) {
            this.byteStream = byteStream;
        }

        public String getSystemId() {
            return systemId;
        }

        public void setSystemId(String systemId) {
            this.systemId = systemId;
        }

        public String getEncoding() {
            return encoding;
        }

        public void setEncoding(String encoding) {
            this.encoding = encoding;
        }
    }

    public DomConfig getDomConfig() {
        return config;
    }

    public String getNewLine() {
        return newLine;
    }

    /** Null restores the default, "\n". */
    public void setNewLine(String newLine) {
        this.newLine = newLine == null ? "\n" : newLine;
    }

    public LSSerializerFilter getFilter() {
        return null;
    }

    /** Filters are not supported. */
    public void setFilter(LSSerializerFilter filter) {
        if (filter != null)
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "LSSerializer filters are not supported");
    }

    /**
     * Writes to the output's character stream, else its byte stream, else the file or URL of its
     * system id. A writer that encodes bytes names its encoding in the XML declaration.
     */
    public boolean write(Node node, LSOutput output) {
        String encoding = output.getEncoding();
        // OutputStreamWriter.getEncoding returns a historical name, such as "UTF8";
        // Charset.forName(...).name() turns it into the canonical "UTF-8" for the declaration.
        if (encoding == null && output.getCharacterStream() instanceof OutputStreamWriter)
            encoding = Charset.forName(((OutputStreamWriter) output.getCharacterStream()).getEncoding()).name();
        // Falls back to the document's encodings and then to UTF-8 when the output names none.
        encoding = encodingFor(node, encoding);
        try {
            if (output.getCharacterStream() != null) {
                write(node, output.getCharacterStream(), encoding);
            } else if (output.getByteStream() != null) {
                // The wrapping writer is flushed by write but never closed, so the caller's byte
                // stream stays open.
                write(node, new OutputStreamWriter(output.getByteStream(), encoding), encoding);
            } else if (output.getSystemId() != null) {
                writeToURI(node, output.getSystemId(), encoding);
            } else {
                // This exception is not an IOException, so it is not sent to the error handler by
                // failed.
                throw new LSException(LSException.SERIALIZE_ERR, "The output has no destination");
            }
            return true;
        } catch (IOException e) {
            throw failed(e);
        }
    }

    public boolean writeToURI(Node node, String uri) {
        try {
            // No output encoding is given, so the encoding comes from the document or defaults to
            // UTF-8.
            writeToURI(node, uri, encodingFor(node, null));
            return true;
        } catch (IOException e) {
            throw failed(e);
        }
    }

    /** The XML in a string; a declaration names UTF-16, as the DOM asks. */
    public String writeToString(Node node) {
        StringWriter out = new StringWriter();
        try {
            // A UTF-16 encoder can encode ordinary characters, so non-ASCII text stays literal
            // rather than turning into references.
            write(node, out, "UTF-16");
        } catch (IOException e) {
            throw failed(e);
        }
        return out.toString();
    }

    private void writeToURI(Node node, String uri, String encoding) throws IOException {
        URI target = URI.create(uri);
        // A "file" URI writes to its path directly; any other scheme goes through a URLConnection.
        OutputStream out = "file".equals(target.getScheme()) ? new FileOutputStream(target.getPath())
                : openOutput(target);
        try {
            write(node, new OutputStreamWriter(out, encoding), encoding);
        } finally {
            // Closes the stream even after a failure; on success, write has already flushed the
            // writer.
            out.close();
        }
    }

    private static OutputStream openOutput(URI target) throws IOException {
        URLConnection connection = target.toURL().openConnection();
        // A URLConnection refuses to hand out an output stream unless doOutput is set first.
        connection.setDoOutput(true);
        return connection.getOutputStream();
    }

    private LSException failed(IOException e) {
        // The fatal error goes to the handler, if one is set, before the LSException is built for
        // the caller to throw.
        DOMErrorHandler handler = (DOMErrorHandler) config.getParameter("error-handler");
        if (handler != null)
            handler.handleError(new XmlError(DOMError.SEVERITY_FATAL_ERROR, e.toString(), "io-error", e, null,
                    new ErrorLocation(null, -1, -1)));
        LSException error = new LSException(LSException.SERIALIZE_ERR, e.toString());
        error.initCause(e);
        return error;
    }

    /** The output's encoding, else the document's input encoding, else its XML encoding, else UTF-8. */
    private static String encodingFor(Node node, String encoding) {
        // For a non-document node the owner document gives the encodings; for example,
        // inputEncoding null and xmlEncoding "ISO-8859-1" yield "ISO-8859-1".
        Document doc = node.getNodeType() == Node.DOCUMENT_NODE ? (Document) node : node.getOwnerDocument();
        if (encoding == null && doc != null)
            encoding = doc.getInputEncoding() != null ? doc.getInputEncoding() : doc.getXmlEncoding();
        return encoding != null ? encoding : "UTF-8";
    }

    private void write(Node node, Writer out, String encoding) throws IOException {
        // The run starts at level 0; the encoder built here decides which characters escape turns
        // into references.
        new Writing(out, Charset.forName(encoding).newEncoder()).node(node, 0, encoding);
        out.flush();
    }

    /** One run of the serializer over a node. */
    private final class Writing {
        private final Writer out;
        private final CharsetEncoder encoder;
        /**
         * Read once, when the run starts.
         */
        private final boolean pretty = config.getBoolean("format-pretty-print");
        /** The namespace bindings in scope: one map per open element, prefix ("" default) to URI. */
        private final Deque<Map<String, String>> scopes = new ArrayDeque<Map<String, String>>();
        /**
         * Shared by the whole run, so generated prefixes never repeat: the first is NS1, the next
         * NS2.
         */
        private int generated;

        Writing(Writer out, CharsetEncoder encoder) {
            this.out = out;
            this.encoder = encoder;
            // The root scope binds the default prefix "" to "" (no namespace), so an unprefixed
            // element in no namespace needs no declaration at the top.
            Map<String, String> root = new HashMap<String, String>();
            root.put("xml", XML);
            root.put("", "");
            scopes.push(root);
        }

        /**
         * The level is the nesting depth used for indentation; the encoding matters only for a
         * document node, and children are passed null.
         */
        void node(Node node, int level, String encoding) throws IOException {
            switch (node.getNodeType()) {
                case Node.DOCUMENT_NODE:
                    document((Document) node, encoding);
                    break;
                case Node.ELEMENT_NODE:
                    element(node, level);
                    break;
                case Node.TEXT_NODE:
                    text(node.getNodeValue(), false);
                    break;
                case Node.CDATA_SECTION_NODE:
                    // A "]]>" inside the data is split across two sections: "a]]>b" becomes
                    // "<![CDATA[a]]]]><![CDATA[>b]]>".
                    out.write("<![CDATA[" + node.getNodeValue().replace("]]>", "]]]]><![CDATA[>") + "]]>");
                    break;
                case Node.COMMENT_NODE:
                    out.write("<!--" + node.getNodeValue() + "-->");
                    break;
                case Node.PROCESSING_INSTRUCTION_NODE:
                    String data = node.getNodeValue();
                    // With empty or null data the target is written with no trailing space, as
                    // "<?t?>".
                    out.write("<?" + node.getNodeName() + (data == null || data.isEmpty() ? "" : " " + data) + "?>");
                    break;
                case Node.ENTITY_REFERENCE_NODE:
                    // Only the reference is written; the entity's expanded children are not.
                    out.write("&" + node.getNodeName() + ";");
                    break;
                case Node.DOCUMENT_TYPE_NODE:
                    doctype((DocumentType) node);
                    break;
                case Node.DOCUMENT_FRAGMENT_NODE:
                    children(node, level);
                    break;
                case Node.ATTRIBUTE_NODE:
                    // Only the escaped value is written, with text rules rather than attribute
                    // rules and without the name.
                    text(node.getNodeValue(), false);
                    break;
                default:
                    // Entity and notation nodes, among others, reach this branch.
                    throw new LSException(LSException.SERIALIZE_ERR, "Cannot write a " + node.getNodeName()
                            + " node as XML");
            }
        }

        private void document(Document doc, String encoding) throws IOException {
            // The declaration names the encoding passed in, which is "UTF-16" for writeToString.
            if (config.getBoolean("xml-declaration")) {
                String version = doc.getXmlVersion() != null ? doc.getXmlVersion() : "1.0";
                out.write("<?xml version=\"" + version + "\" encoding=\"" + encoding + "\""
                        + (doc.getXmlStandalone() ? " standalone=\"yes\"" : "") + "?>" + newLine);
            }
            for (Node child = doc.getFirstChild(); child != null; child = child.getNextSibling()) {
                node(child, 0, encoding);
                // A newline separates top-level children; none follows the last one.
                if (child.getNextSibling() != null)
                    out.write(newLine);
            }
        }

        private void doctype(DocumentType doctype) throws IOException {
            out.write("<!DOCTYPE " + doctype.getName());
            // A public id is always written together with the system id.
            if (doctype.getPublicId() != null)
                out.write(" PUBLIC " + quote(doctype.getPublicId()) + " " + quote(doctype.getSystemId()));
            else if (doctype.getSystemId() != null)
                out.write(" SYSTEM " + quote(doctype.getSystemId()));
            if (doctype.getInternalSubset() != null)
                out.write(" [" + newLine + doctype.getInternalSubset() + "]");
            out.write(">");
        }

        /**
         * Pushes a scope for the element, takes in its own declarations, fixes up its name and
         * attributes, writes it with its content and then pops the scope.
         */
        private void element(Node element, int level) throws IOException {
            Map<String, String> scope = new HashMap<String, String>();
            scopes.push(scope);
            StringBuilder attributes = new StringBuilder();
            NamedNodeMap map = element.getAttributes();
            // the declarations the element carries come first into scope
            for (int i = 0; i < map.getLength(); i++) {
                Attr attr = (Attr) map.item(i);
                if (XMLNS.equals(attr.getNamespaceURI()))
                    scope.put(attr.getPrefix() == null ? "" : attr.getLocalName(), attr.getValue());
            }
            String name = element.getNodeName();
            // Only namespace-aware nodes, whose local name is non-null, get namespace fixup; other
            // elements are written by their node name as they are.
            if (element.getLocalName() != null) {
                String prefix = element.getPrefix() == null ? "" : element.getPrefix();
                String uri = element.getNamespaceURI() == null ? "" : element.getNamespaceURI();
                // For example, p:a in urn:x with p unbound gives null, which differs from urn:x,
                // so xmlns:p="urn:x" is added; an unprefixed element in no namespace under a
                // default of urn:y gets xmlns="".
                if (!uri.equals(lookup(prefix)))
                    declare(prefix, uri, attributes);
            }
            for (int i = 0; i < map.getLength(); i++) {
                Attr attr = (Attr) map.item(i);
                String attrName = attr.getNodeName();
                String uri = attr.getNamespaceURI();
                // Declaration attributes skip fixup and are written as they stand.
                if (uri != null && !XMLNS.equals(uri)) {
                    String prefix = attr.getPrefix();
                    // An unprefixed attribute in a namespace always needs a prefix, because a
                    // default namespace never applies to attributes; a prefix bound elsewhere is
                    // also replaced.
                    if (prefix == null || !uri.equals(lookup(prefix))) {
                        // an attribute in a namespace needs a prefix bound to it
                        prefix = prefixOf(uri);
                        if (prefix == null) {
                            // The attribute's own prefix is kept if nothing binds it in scope;
                            // otherwise a new one is generated, so a prefix p already bound to
                            // another URI becomes NS1.
                            prefix = attr.getPrefix() != null && lookup(attr.getPrefix()) == null
                                    ? attr.getPrefix() : "NS" + ++generated;
                            declare(prefix, uri, attributes);
                        }
                        // The written name uses the chosen prefix; the attribute node itself is
                        // not changed.
                        attrName = prefix + ":" + attr.getLocalName();
                    }
                }
                // Attributes are gathered in a buffer, so declarations added while they are
                // processed appear in the same start tag.
                attributes.append(' ').append(attrName).append("=\"");
                escape(attr.getValue(), true, attributes);
                attributes.append('"');
            }
            out.write("<" + name + attributes);
            // An element with no children is written as an empty-element tag, such as "<a/>".
            if (!element.hasChildNodes()) {
                out.write("/>");
            } else {
                out.write(">");
                children(element, level);
                out.write("</" + name + ">");
            }
            // Popping ends the element's bindings, so its siblings do not see them.
            scopes.pop();
        }

        /**
         * Pretty printing indents children only where no text but whitespace is among them, so
         * that the text content stays as it is.
         */
        private void children(Node parent, int level) throws IOException {
            // Indentation is used only when pretty printing is on and the content holds elements
            // and nothing but whitespace text.
            boolean indent = pretty && elementContent(parent);
            for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (indent) {
                    // Whitespace-only text is dropped when indenting, because the added newlines
                    // and spaces replace it.
                    if (child.getNodeType() == Node.TEXT_NODE)
                        continue;
                    out.write(newLine);
                    indent(level + 1);
                }
                node(child, level + 1, null);
            }
            // Puts the closing tag on its own line at the parent's level.
            if (indent) {
                out.write(newLine);
                indent(level);
            }
        }

        /**
         * True only with at least one element child and no non-whitespace text, CDATA or entity
         * reference; comments and processing instructions are ignored. For example, "<a> <b/>
         * </a>" gives true, "<a>x<b/></a>" false and "<a><!--c--></a>" false.
         */
        private boolean elementContent(Node parent) {
            boolean element = false;
            for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
                switch (child.getNodeType()) {
                    case Node.ELEMENT_NODE:
                        element = true;
                        break;
                    case Node.TEXT_NODE:
                        if (!child.getNodeValue().trim().isEmpty())
                            return false;
                        break;
                    case Node.CDATA_SECTION_NODE:
                    case Node.ENTITY_REFERENCE_NODE:
                        return false;
                    default:
                        break;
                }
            }
            return element;
        }

        private void indent(int level) throws IOException {
            // Two spaces per level.
            for (int i = 0; i < level; i++)
                out.write("  ");
        }

        private String lookup(String prefix) {
            // ArrayDeque iterates from the last pushed scope, so the innermost binding wins;
            // containsKey tells a binding to "" apart from no binding, which gives null.
            for (Map<String, String> scope : scopes)
                if (scope.containsKey(prefix))
                    return scope.get(prefix);
            return null;
        }

        /** A prefix (not the default namespace) bound to the URI in scope, or null. */
        private String prefixOf(String uri) {
            // A binding counts only while lookup still returns it: with p bound to urn:x outside
            // and to urn:y inside, p is not returned for urn:x.
            for (Map<String, String> scope : scopes)
                for (Map.Entry<String, String> binding : scope.entrySet())
                    if (!binding.getKey().isEmpty() && uri.equals(binding.getValue())
                            && uri.equals(lookup(binding.getKey())))
                        return binding.getKey();
            return null;
        }

        /**
         * Binds in the innermost scope, so later lookups in this element and its descendants see
         * it, and appends the declaration to the start tag.
         */
        private void declare(String prefix, String uri, StringBuilder attributes) {
            scopes.peek().put(prefix, uri);
            attributes.append(prefix.isEmpty() ? " xmlns" : " xmlns:" + prefix).append("=\"");
            escape(uri, true, attributes);
            attributes.append('"');
        }

        private void text(String value, boolean attribute) throws IOException {
            StringBuilder buffer = new StringBuilder(value.length() + 16);
            escape(value, attribute, buffer);
            out.write(buffer.toString());
        }

        /**
         * ">" is always escaped, and '"' only in attributes; "\r" is always written as "&#13;",
         * because parsers turn a literal CR into a line feed. In attributes, "\n" and "\t" become
         * "&#10;" and "&#9;", because attribute value normalization would turn them into spaces.
         */
        private void escape(String value, boolean attribute, StringBuilder buffer) {
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                switch (c) {
                    case '&':
                        buffer.append("&amp;");
                        break;
                    case '<':
                        buffer.append("&lt;");
                        break;
                    case '>':
                        buffer.append("&gt;");
                        break;
                    case '"':
                        buffer.append(attribute ? "&quot;" : "\"");
                        break;
                    case '\r':
                        buffer.append("&#13;");
                        break;
                    case '\n':
                    case '\t':
                        if (attribute)
                            buffer.append("&#").append((int) c).append(';');
                        else
                            buffer.append(c);
                        break;
                    default:
                        // A surrogate pair is checked and written as one code point: U+1F600 in
                        // ISO-8859-1 becomes "&#128512;". A high surrogate at the end of the
                        // string falls through to the single-character check.
                        if (Character.isHighSurrogate(c) && i + 1 < value.length()) {
                            String pair = value.substring(i, i + 2);
                            if (encoder.canEncode(pair))
                                buffer.append(pair);
                            else
                                buffer.append("&#").append(pair.codePointAt(0)).append(';');
                            i++;
                        } else if (encoder.canEncode(c)) {
                            buffer.append(c);
                        } else {
                            // For example, 'é' under US-ASCII becomes "&#233;".
                            buffer.append("&#").append((int) c).append(';');
                        }
                }
            }
        }

        private String quote(String value) {
            // Double quotes are used unless the value contains one, in which case single quotes
            // are used.
            return value.indexOf('"') < 0 ? '"' + value + '"' : '\'' + value + '\'';
        }
    }
}
