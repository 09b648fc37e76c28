package xDB.core;

import org.apache.xerces.dom.DOMInputImpl;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * Parsing and serializing for documents that live only in the transaction (doc() of URLs and
 * sources): its documents are owned by a library in the transaction's in-memory pages.
 */
public final class TemporaryDomImpl implements DOMImplementationLS {

    private final Session2 session;

    private LibraryNode library;

    TemporaryDomImpl(Session2 session) {
        this.session = session;
    }

    private LibraryNode library() {
        if (library == null)
            library = LibraryNode.create(session, null, null, true);
        return library;
    }

    /** A new empty temporary document. */
    public DocumentNode createDocument() {
        return library().createDocument();
    }

    /** A parser whose documents are temporary. */
    public DomParser createLSParser(short mode, String schemaType) {
        return new DomParser(library());
    }

    public LSSerializer createLSSerializer() {
        return new DomSerializer();
    }

    public LSInput createLSInput() {
        return new DOMInputImpl();
    }

    public LSOutput createLSOutput() {
        return new DomSerializer.Output();
    }
}
