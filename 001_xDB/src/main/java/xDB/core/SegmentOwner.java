package xDB.core;

import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;

import java.io.InputStream;

/**
 * A session's handle on a database: the owner of its segments. The session keeps one per
 * database. The database id is its root page id, the page of its catalog.
 */
public class SegmentOwner implements MinetraDatabaseIf {

    private final Session2 session;

    private final Database2 database;

    public SegmentOwner(Session2 session, Database2 database) {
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

    public String getName() {
        return database.getName();
    }

    public MinetraSessionIf getSession() {
        return session;
    }

    /**
     * The root library is read by the library layer, which is not part of the storage engine.
     */
    public MinetraLibraryIf getRoot() {
        throw new MinetraException(2, "The root library of database " + getName() + " needs the library layer");
    }

    public void deserializeRootLibrary(InputStream in) {
        throw new MinetraException(2, "The root library of database " + getName() + " needs the library layer");
    }
}
