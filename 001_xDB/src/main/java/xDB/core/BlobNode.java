package xDB.core;

import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.util.interfaces.IterableIterator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * Implementation of the node for binary large object (BLOB) data.
 */
public final class BlobNode extends StoredNode implements MinetraBlobNodeIf {

    /**
     * Constructs a node that refers to a slot on a page of the library.
     * 
     * @param page page to connect to
     * @param slot slot to connect to
     */
    public BlobNode(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Creates a new blob node with the specified values.
     * 
     * @param segment segment to link
     * @param owner library to link
     * @param nodeId encoded id
     * @param options options flag
     * 
     * @return new blob node
     */
    public static BlobNode createBlob(Segment segment, LibraryNode owner, long nodeId, int options) {
        boolean temporary = (options & 8) != 0;
        BlobNode blob = allocate(segment, temporary, 2, 10, nodeId, options);
        blob.setOwnerLibrary(owner);
        blob.setEntry(NodeRegistry.entryFor(blob));
        return blob;
    }

    /**
     * Kills this node.
     */
    @Override
    public void kill() {
        getBlobStorage().free();
        super.kill();
    }

    // //////////////////////
    // Context Information //
    // //////////////////////

    /**
     * Returns the context of this node.
     * 
     * @return the context
     */
    @Override
    public Context getNodeContext() {
        return getContext();
    }

    /**
     * {@inheritDoc}
     * <p>
     * Inserting a child can not be done at a blob
     */
    @Override
    public DomNodeBase doInsertBefore(Node newChild, Node refChild) {
        throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "This node cannot have any children.");
    }

    /**
     * {@inheritDoc}
     * <p>
     * Replacing children can not be done at a blob
     */
    @Override
    public DomNodeBase doReplaceChild(Node newChild, Node oldChild) {
        throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "This node cannot have any children.");
    }

    /**
     * {@inheritDoc}
     * <p>
     * Removing a child can not be done at a blob
     */
    @Override
    public DomNodeBase doRemoveChild(Node oldChild) {
        throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "This node cannot have any children.");
    }

    /**
     * {@inheritDoc}
     * <p>
     * Appending a child can not be done at a blob
     */
    @Override
    public DomNodeBase doAppendChild(Node newChild) {
        throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "This node cannot have any children.");
    }
    
    // //////////////////////
    // MinetraNodeIf methods //
    // //////////////////////

    @Override
    public MinetraNodeIf appendChild(Node newChild) {
        return doAppendChild(newChild);
    }

    /** {@inheritDoc} */
    @Override
    public IndexCollection getIndexList() {
        throw new MinetraException(1810, "Indexlists are only supported on libraries and documents");
    }

    /** {@inheritDoc} */
    public MinetraIndexAdderIf getIndexAdder() {
        throw new MinetraException(1810, "Index adders are only supported on libraries and documents");
    }

    public IterableIterator<? extends MinetraLocationIf> executeFullPathXPointerQuery(String query) {
        // only supported on Document and Library
        return null;
    }
    
    // ////////////////////
    // Internal Methods //
    // ////////////////////

    /** {@inheritDoc} */
    public long getStoragePages() {
        long total = countNodePages();
        total += getBlobStorage().getPageCount();
        MinetraVersion2 version = getMinetraVersion();
        if (version != null) {
            total += version.countPages();
        }
        return total;
    }

    // ////////////////////
    // MinetraBlobNodeIf //
    // ////////////////////

    /** {@inheritDoc} */
    public void setContents(InputStream blobInputStream) throws IOException {
        checkWritable();
        beginModification();
        getBlobStorage().setContents(blobInputStream);
        endModification();
    }

    /** {@inheritDoc} */
    public OutputStream setContents() {
        return getBlobStorage().setContents();
    }

    public InputStream getContents() {
        return getBlobStorage().getInputStream();
    }

    /** {@inheritDoc} */
    public long getSize() {
        return getBlobStorage().getSize();
    }

    public void writeTo(OutputStream out) throws IOException {
        getBlobStorage().writeTo(out);
    }

    /** {@inheritDoc} */
    public short getNodeType() {
        return 203;
    }

    public String getNodeName() {
        return "#blob";
    }

    /** {@inheritDoc} */
    public void unlockFromParent(boolean concurrentNamebase) {
        // nothing to do for a blob node
    }

    /** {@inheritDoc} */
    @Override
    public void releaseSymbols(NameBase namebase) {
        // nothing to do for a blob node
    }

    /** {@inheritDoc} */
    @Override
    public void serialize(Serializer serializer) throws IOException {
        long length = getSize();
        serializer.writeLong(length);
        writeTo(serializer.getOutputStream());
        BlobSerializer.writeExtras(serializer, this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deserialize(Deserializer deserializer) throws IOException {
        setOwnerLibrary(deserializer.peekLibrary());// updates the library of a BlobNode
        setEntry(NodeRegistry.entryFor(this));
        long size = deserializer.readLong();
        InputStream contents = deserializer.openStream(size);
        setContents(contents);
        if (deserializer.getVersion() >= 1) {
            BlobSerializer.readExtras(deserializer, this);
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * Imports this blob into the target library together with its options,
     * metadata and description.
     */
    @Override
    public BlobNode importInto(LibraryNode targetLibrary) {
        BlobNode imported = (BlobNode) targetLibrary.importNode(this, true);
        imported.applyOptions(getOptions());
        imported.setMetadata(getMetadata());
        imported.setDescription(getDescription());
        copyPropertiesTo(imported);
        return imported;
    }

    @Override
    public String asString() {
        try {
            StringBuilder result = new StringBuilder((int) getBlobStorage().getSize());
            char[] buf = new char[2048];
            Reader is = new InputStreamReader(getContents(), "UTF-8");
            try {
                int bc;
                while ((bc = is.read(buf)) != -1) {
                    result.append(buf, 0, bc);
                }
            } finally {
                is.close();
            }
            return result.toString();
        } catch (Throwable e) {
            throw new MinetraException(3900, e, "Internal error when trying to convert a blob storage field"
                    + " into a string - the blob might be too big or not encoded in UTF-8.");
        }
    }

    @Override
    public MinetraNodeIf removeChild(Node oldChild) {
        return doRemoveChild(oldChild);
    }

    @Override
    public MinetraNodeIf replaceChild(Node newChild, Node oldChild) {
        return doReplaceChild(newChild, oldChild);
    }

    @Override
    public MinetraNodeIf insertBefore(Node newChild, Node refChild) {
        return doInsertBefore(newChild, refChild);
    }
}
