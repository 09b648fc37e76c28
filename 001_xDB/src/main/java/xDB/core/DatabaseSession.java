package xDB.core;

/**
 * The session object: every session a server creates is one of these.
 */
public final class DatabaseSession extends SessionImpl {

    DatabaseSession(Server server, long id) {
        super(server, id);
    }
}
