/*
 * Evaluates fn:put by turning its first argument into a document and queuing an insert-document
 * modification on the dynamic context; the call itself returns an empty sequence. An element is
 * deep-copied into a new document from the context's library, a document node is used as is, and
 * any other node kind raises XPTY0004. The URI comes from the second argument when present,
 * otherwise from the document's stored path.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryTypeException;

import org.w3c.dom.Node;

/**
 * Implements the updating fn:put() function.
 */
public class PutFunction extends XQueryFunction {


    /**
     * Argument types: the node to store and the optional URI.
     */
    private static final SequenceType[] argumentTypes = {
            SequenceType.NODE,
            SequenceType.create((short) 318, (short) 3)
    };

    @Override
    public ItemSequence evaluate(ExpressionInfo ei, DynamicContext dc, boolean distinct, ItemSequence[] args) {
        // Only the first item of the first argument is read.
        Item i = args[0].nextItem();
        DomNode n = i.getNode();
        DocumentNode doc;
        if (n.getNodeType() == Node.ELEMENT_NODE) {
            LibraryNode own = dc.getLibrary();
            doc = own.createDocument();
            //copy the element into a new document as its content
            n = doc.copyNode(n, true, true);
            doc.appendContent(n);
        } else if (n.getNodeType() == Node.DOCUMENT_NODE) {
            doc = (DocumentNode) n;
        } else {
            throw new MinetraXQueryTypeException(ei, "XPTY0004",
                    "Unexpected node in fn:put, must be either DOCUMENT_NODE or ELEMENT_NODE, was " + n.getXQueryTypeName());
        }
        String uri;
        if (args.length == 2) {
            //URI was supplied
            Item uriItem = args[1].nextItem();
            // An empty URI argument yields the empty string rather than an error.
            if (uriItem == null) {
                uri = "";
            } else {
                uri = uriItem.asString();
            }
        } else {
            //use the path of the document if it is stored in a library
            if (doc.getOwnerLibrary() != null) {
                uri = doc.getFullPath();
            } else {
                uri = "";
            }
        }
        LibraryNode l = dc.getLibrary();
        // The document is only recorded as a pending modification here, which matches isUpdating
        // returning true.
        dc.addModification(new UpdateList.InsertDocumentModification(ei, l, uri, doc), ei);
        return new EmptySequence(ei);
    }

    @Override
    public SequenceType[] getArgumentTypes(int icount) {
        // Both types are returned for either count; with one argument only the first type applies.
        return argumentTypes;
    }

    public boolean acceptsArgCount(int icount) {
        return icount == 1 || icount == 2;
    }

    public SequenceType getReturnType() {
        return SequenceType.create((short) 350, (short) 4);
    }

    @Override
    public boolean isUpdating() {
        return true;
    }

}
