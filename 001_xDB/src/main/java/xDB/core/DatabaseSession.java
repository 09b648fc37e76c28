package xDB.core;

/**
 * The session object: every session a server creates is one of these.
 */
public final class DatabaseSession extends SessionImpl {

    DatabaseSession(Server server, long id) {
        super(server, id);
    }

    /** The entry tree whose root page is given. */
    public EntryPage getBTree(long rootPage) {
        return new EntryPage(this, rootPage);
    }
}
