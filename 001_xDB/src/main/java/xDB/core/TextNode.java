/*
 * Stores one character-data node in a record whose kind picks text, CDATA section, comment or
 * processing instruction, with the data in VALUE and a processing instruction's target in NAME.
 * Every read goes through getData, and every edit goes through setData, which checks the node can
 * be modified and rewrites the whole stored string. splitText and replaceWholeText also change the
 * parent's children, treating neighbouring text and CDATA siblings as one run.
 */
package xDB.core;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * A stored text node, CDATA section, comment or processing instruction (its kind tells which; go by
 * getNodeType, as the class implements all four interfaces). The text is in field 3, a processing
 * instruction's target in field 2.
 */
public class TextNode extends DomNodeBase implements Text, CDATASection, Comment, ProcessingInstruction {

    public TextNode(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Makes the record in doc's storage first, then writes the target only when one is given and
     * stores null data as an empty string.
     */
    static TextNode create(DocumentNode doc, int kind, String target, String data) {
        TextNode t = (TextNode) lookup(doc.getSession(), newRecord(doc.getSession(), doc.getStorageId(), kind));
        if (target != null)
            t.setString(NAME, target);
        t.setString(VALUE, data == null ? "" : data);
        return t;
    }

    public short getNodeType() {
        // Any record kind other than CDATA, comment or processing instruction reads as a plain
        // text node.
        switch (recordKind()) {
        case NodeRegistry.CDATA:
            return CDATA_SECTION_NODE;
        case NodeRegistry.COMMENT:
            return COMMENT_NODE;
        case NodeRegistry.PROCESSING_INSTRUCTION:
            return PROCESSING_INSTRUCTION_NODE;
        default:
            return TEXT_NODE;
        }
    }

    @Override
    public String getNodeName() {
        switch (getNodeType()) {
        case CDATA_SECTION_NODE:
            return "#cdata-section";
        case COMMENT_NODE:
            return "#comment";
        case PROCESSING_INSTRUCTION_NODE:
            return getTarget();
        default:
            return "#text";
        }
    }

    @Override
    DomNodeBase copyInto(DocumentNode doc) {
        // The copy keeps the kind, target and data but is made in doc; this method does not insert
        // it anywhere.
        return create(doc, recordKind(), getString(NAME), getData());
    }

    @Override
    boolean allowsChild(DomNodeBase child) {
        return false;
    }

    @Override
    public String getNodeValue() {
        return getData();
    }

    @Override
    public void setNodeValue(String value) {
        setData(value);
    }

    @Override
    public String getStringValue() {
        return getData();
    }

    @Override
    public String getTextContent() {
        return getData();
    }

    @Override
    public void setTextContent(String text) {
        setData(text);
    }

    public String getTarget() {
        return getString(NAME);
    }

    public String getData() {
        return getString(VALUE);
    }

    public void setData(String data) {
        checkModifiable();
        setString(VALUE, data == null ? "" : data);
    }

    public int getLength() {
        return getData().length();
    }

    private void checkRange(int offset, int count) {
        // Only a negative value or an offset past the end fails, and callers cut a count that runs
        // past the end: with length 5, offset 3 and count 10, substringData returns characters 3
        // to 5.
        if (offset < 0 || count < 0 || offset > getLength())
            throw new DOMException(DOMException.INDEX_SIZE_ERR, "Offset " + offset + " out of range");
    }

    public String substringData(int offset, int count) {
        checkRange(offset, count);
        String data = getData();
        return data.substring(offset, Math.min(data.length(), offset + count));
    }

    public void appendData(String arg) {
        setData(getData() + arg);
    }

    public void insertData(int offset, String arg) {
        // The offset may equal the length, which appends: "abc" with offset 3 becomes "abc"
        // followed by arg.
        checkRange(offset, 0);
        String data = getData();
        setData(data.substring(0, offset) + arg + data.substring(offset));
    }

    public void deleteData(int offset, int count) {
        // Deleting is replacing the range with nothing, so it gets the same range check and
        // clamping.
        replaceData(offset, count, "");
    }

    public void replaceData(int offset, int count, String arg) {
        checkRange(offset, count);
        String data = getData();
        setData(data.substring(0, offset) + arg + data.substring(Math.min(data.length(), offset + count)));
    }

    public Text splitText(int offset) {
        checkRange(offset, 0);
        String data = getData();
        // The rest takes this node's kind, so splitting a CDATA section gives a CDATA section, and
        // it holds everything from offset on.
        TextNode rest = create(getDocument(), recordKind(), null, data.substring(offset));
        setData(data.substring(0, offset));
        DomNodeBase parent = getParent();
        // Inserting before the old next sibling puts the rest directly after this node; with no
        // parent it is returned unattached.
        if (parent != null)
            parent.insertBefore(rest, getNextSibling());
        return rest;
    }

    public boolean isElementContentWhitespace() {
        return false;
    }

    private boolean isText(DomNodeBase n) {
        return n != null && (n.getNodeType() == TEXT_NODE || n.getNodeType() == CDATA_SECTION_NODE);
    }

    public String getWholeText() {
        DomNodeBase first = this;
        // Walks back over adjacent text and CDATA siblings to the start of the run, then joins
        // them forward; a comment, processing instruction or element ends the run.
        while (isText(first.getPreviousSibling()))
            first = first.getPreviousSibling();
        StringBuilder b = new StringBuilder();
        for (DomNodeBase n = first; isText(n); n = n.getNextSibling())
            b.append(n.getNodeValue());
        return b.toString();
    }

    public Text replaceWholeText(String content) {
        DomNodeBase parent = getParent();
        if (parent != null) {
            DomNodeBase first = this;
            while (isText(first.getPreviousSibling()))
                first = first.getPreviousSibling();
            // The next sibling is taken before any removal, so the walk keeps following the run as
            // it was.
            for (DomNodeBase n = first; isText(n);) {
                DomNodeBase next = n.getNextSibling();
                // This node is kept rather than recreated, so it is the node that is returned and
                // refilled.
                if (!n.equals(this))
                    parent.removeChild(n);
                n = next;
            }
        }
        // Null or empty content also removes this node and returns null instead of leaving an
        // empty text node.
        if (content == null || content.isEmpty()) {
            if (parent != null)
                parent.removeChild(this);
            return null;
        }
        setData(content);
        return this;
    }
}
