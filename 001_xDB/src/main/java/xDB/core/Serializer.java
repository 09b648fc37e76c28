package xDB.core;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Notation;

/**
 * Writes the stream format that Deserializer reads: the magic value 0xDEADBEEF at the start and at
 * the end, the format version, and values in the variable-length forms described there.
 * <p>
 * A library child is written as its node type, name and metadata, then its contents, which the
 * child writes itself (its serialize method): a library its children, a document its tree, a blob
 * its bytes. DocumentContext reads them back.
 */
public final class Serializer {

    /** Version of the format written; 1 adds the extras of blobs. */
    public static final int VERSION = 1;

    private final OutputStream output;

    /**
     * Starts a stream: writes the magic value and the version.
     */
    public Serializer(final OutputStream out) throws IOException {
        this.output = out;
        writeInt(0xDEADBEEF);
        writeInt(VERSION);
    }

    /**
     * The underlying stream, for contents written as raw bytes (a blob's bytes, after their
     * length).
     */
    public OutputStream getOutputStream() {
        return output;
    }

    public void writeBoolean(final boolean b) throws IOException {
        output.write(b ? 1 : 0);
    }

    public void writeByte(final int b) throws IOException {
        output.write(b);
    }

    public void writeByte(final byte b) throws IOException {
        output.write(b);
    }

    public void writeBytes(final byte[] bytes, final int offset, final int length) throws IOException {
        output.write(bytes, offset, length);
    }

    /**
     * One to five bytes: 0nnnnnnn, 10nnnnnn +1, 110nnnnn +2, 1110nnnn +3, and 0xF0 followed by
     * the four bytes of any other value (negative ones included).
     */
    public void writeInt(final int v) throws IOException {
        if (v >= 0 && v < 0x80) {
            output.write(v);
        } else if (v >= 0 && v < 0x4000) {
            output.write(0x80 | v >>> 8);
            output.write(v);
        } else if (v >= 0 && v < 0x200000) {
            output.write(0xC0 | v >>> 16);
            output.write(v >>> 8);
            output.write(v);
        } else if (v >= 0 && v < 0x10000000) {
            output.write(0xE0 | v >>> 24);
            output.write(v >>> 16);
            output.write(v >>> 8);
            output.write(v);
        } else {
            output.write(0xF0);
            writeFull(v, 4);
        }
    }

    /**
     * One to nine bytes: the number of leading one bits of the first byte gives the number of
     * bytes that follow; 0xFF is followed by all eight bytes (negative values).
     */
    public void writeLong(final long v) throws IOException {
        if (v >= 0 && v < 1L << 28) {
            writeInt((int) v);
            return;
        }
        // extra bytes after the first, and the value bits the first byte keeps
        int extra;
        if (v >= 0 && v < 1L << 35)
            extra = 4;
        else if (v >= 0 && v < 1L << 42)
            extra = 5;
        else if (v >= 0 && v < 1L << 49)
            extra = 6;
        else if (v >= 0 && v < 1L << 56)
            extra = 7;
        else
            extra = 8;
        int prefix = (0xFF00 >> extra) & 0xFF;
        int high = extra < 7 ? (int) (v >>> (8 * extra)) : 0;
        output.write(prefix | high);
        writeFull(v, extra);
    }

    private void writeFull(final long v, final int bytes) throws IOException {
        for (int shift = 8 * (bytes - 1); shift >= 0; shift -= 8)
            output.write((int) (v >>> shift));
    }

    /**
     * The length plus one (0 for null), then each char: c + 1 in one byte below 127, 10nnnnnn
     * plus a byte below 0x4000, else 0xC0 and the two bytes of the char.
     */
    public void writeString(final String s) throws IOException {
        if (s == null) {
            writeInt(0);
            return;
        }
        writeInt(s.length() + 1);
        for (int i = 0; i < s.length(); i++)
            writeChar(s.charAt(i));
    }

    private void writeChar(final char c) throws IOException {
        if (c < 127) {
            output.write(c + 1);
        } else if (c < 0x4000) {
            output.write(0x80 | c >>> 8);
            output.write(c);
        } else {
            output.write(0xC0);
            output.write(c >>> 8);
            output.write(c);
        }
    }

    /**
     * The strings as one run of chars separated by 0xFF, preceded by the count of chars and
     * separators plus one. An array holding only null is written as 0.
     */
    public void writeStringArray(final String[] strings) throws IOException {
        if (strings.length == 1 && strings[0] == null) {
            writeInt(0);
            return;
        }
        int total = strings.length - 1;
        for (String s : strings)
            total += s.length();
        writeInt(total + 1);
        for (int i = 0; i < strings.length; i++) {
            if (i > 0)
                output.write(0xFF);
            for (int k = 0; k < strings[i].length(); k++)
                writeChar(strings[i].charAt(k));
        }
    }

    /**
     * Writes a library child and all below it as a stream of its own
     * (MinetraLibraryChildIf.serialize).
     */
    public static void serialize(final StoredNode child, final OutputStream out) throws IOException {
        final Serializer serializer = new Serializer(out);
        serializer.writeChild(child);
        serializer.close();
    }

    public void writeChild(final StoredNode child) throws IOException {
        writeInt(child.getNodeType());
        writeString(child.getName());
        final Map<String, String> metadata = child.getMetadata();
        writeInt(metadata.size());
        for (Map.Entry<String, String> entry : metadata.entrySet()) {
            writeString(entry.getKey());
            writeString(entry.getValue());
        }
        child.serialize(this);
    }

    /** The children of a library (LibraryNode.serialize): their count, then each child. */
    public void writeChildren(final LibraryNode library) throws IOException {
        int count = 0;
        for (Node child = library.getFirstChild(); child != null; child = child.getNextSibling())
            count++;
        writeInt(count);
        for (Node child = library.getFirstChild(); child != null; child = child.getNextSibling())
            writeChild((StoredNode) child);
    }

    /**
     * The properties and content of a document (DocumentNode.serialize). Each node is its DOM node
     * type as a byte, then its names and values; a list of child nodes ends with a 0 byte.
     */
    public void writeTree(final DocumentNode document) throws IOException {
        writeString(document.getInputEncoding());
        writeString(document.getXmlEncoding());
        writeString(document.getXmlVersion());
        writeBoolean(document.getXmlStandalone());
        writeString(document.getDocumentURI());
        writeChildNodes(document);
    }

    private void writeChildNodes(final Node parent) throws IOException {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
            writeNode(child);
        writeByte(0);
    }

    private void writeNode(final Node node) throws IOException {
        writeByte(node.getNodeType());
        switch (node.getNodeType()) {
            case Node.ELEMENT_NODE: {
                writeName(node);
                final NamedNodeMap attributes = node.getAttributes();
                writeInt(attributes.getLength());
                for (int i = 0; i < attributes.getLength(); i++) {
                    final Attr attr = (Attr) attributes.item(i);
                    writeName(attr);
                    writeString(attr.getValue());
                    writeBoolean(attr.isId());
                }
                writeChildNodes(node);
                break;
            }
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
            case Node.COMMENT_NODE:
                writeString(node.getNodeValue());
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                writeString(node.getNodeName());
                writeString(node.getNodeValue());
                break;
            case Node.ENTITY_REFERENCE_NODE:
                writeString(node.getNodeName());
                writeChildNodes(node);
                break;
            case Node.DOCUMENT_TYPE_NODE: {
                final DocumentType doctype = (DocumentType) node;
                writeString(doctype.getName());
                writeString(doctype.getPublicId());
                writeString(doctype.getSystemId());
                writeString(doctype.getInternalSubset());
                final NamedNodeMap notations = doctype.getNotations();
                writeInt(notations.getLength());
                for (int i = 0; i < notations.getLength(); i++) {
                    final Notation notation = (Notation) notations.item(i);
                    writeString(notation.getNodeName());
                    writeString(notation.getPublicId());
                    writeString(notation.getSystemId());
                }
                final NamedNodeMap entities = doctype.getEntities();
                writeInt(entities.getLength());
                for (int i = 0; i < entities.getLength(); i++) {
                    final org.w3c.dom.Entity entity = (org.w3c.dom.Entity) entities.item(i);
                    writeString(entity.getNodeName());
                    writeString(entity.getPublicId());
                    writeString(entity.getSystemId());
                    writeString(entity.getNotationName());
                    writeChildNodes(entity);
                }
                break;
            }
            default:
                throw new IOException("Cannot serialize a " + node.getNodeName() + " node");
        }
    }

    /** Whether the node was made with a namespace (DOM level 2), its qualified name, and its URI. */
    private void writeName(final Node node) throws IOException {
        final boolean namespaces = node.getLocalName() != null;
        writeBoolean(namespaces);
        writeString(node.getNodeName());
        if (namespaces)
            writeString(node.getNamespaceURI());
    }

    /**
     * Ends the stream with the magic value and flushes it; the caller's stream stays open.
     */
    public void close() throws IOException {
        writeInt(0xDEADBEEF);
        output.flush();
    }
}
