package xDB.core;

import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;

import java.io.IOException;
import java.io.InputStream;

/**
 * A session's handle on a database: the owner of its segments. The session keeps one per
 * database. The database id is its root page id, the page of its catalog.
 */
public class SegmentOwner implements MinetraDatabaseIf {

    private final Session2 session;

    private final Database database;

    public SegmentOwner(Session2 session, Database database) {
        this.session = session;
        this.database = database;
    }

    public long getDatabaseId() {
        return database.getOwnerId();
    }

    public long getPageId() {
        return database.getRootPageId();
    }

    public Session2 getCatalog() {
        return session;
    }

    /**
     * The session's handle on the database's segment of that id; null, or with mustExist an
     * error, when there is none.
     */
    public Segment getSegment(String id) {
        return getSegment(id, true);
    }

    public Segment getSegment(String id, boolean mustExist) {
        Segment2 segment = database.getSegment(id);
        if (segment == null) {
            if (mustExist)
                throw new MinetraException(100, "No segment " + id + " in database " + getName());
            return null;
        }
        return new SegmentImpl((SessionImpl) session, segment.getHeaderId());
    }

    public String getName() {
        return database.getName();
    }

    public MinetraSessionIf getSession() {
        return session;
    }

    /** Catalog references: the root library, the name table, the document of users and groups. */
    static final int ROOT = 0, NAME_TABLE = 1, REGISTRY = 2;

    /** A reference the catalog page keeps at its end (8 bytes each, the first at the very end). */
    long getCatalogRef(int index) {
        byte[] data = session.getPage(getPageId()).getData();
        return Page.readLong(data, data.length - 8 * (index + 1));
    }

    void setCatalogRef(int index, long value) {
        byte[] data = session.getPage(getPageId()).getWritableData();
        Page.writeLong(data, data.length - 8 * (index + 1), value);
    }

    /** Makes the root library (named ""), the name table and the registry of a new database. */
    void createCatalog() {
        setCatalogRef(ROOT, LibraryNode.create(session, null, "").getAddress());
        session.getSegmentNodes(null);
        setCatalogRef(REGISTRY, UserList.createRegistry(this).getAddress());
    }

    public LibraryNode getRoot() {
        return (LibraryNode) DomNodeBase.lookup(session, getCatalogRef(ROOT));
    }

    /** The users and groups of the database. */
    public UserList getRegistry() {
        return new UserList(this);
    }

    DocumentNode getRegistryDocument() {
        return (DocumentNode) DomNodeBase.lookup(session, getCatalogRef(REGISTRY));
    }

    public void deserializeRootLibrary(InputStream in) throws IOException {
        DocumentContext.deserializeRoot(getRoot(), in);
    }
}
