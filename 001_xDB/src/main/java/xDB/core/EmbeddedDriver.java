package xDB.core;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.error.MinetraException;

import javax.net.SocketFactory;
import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * Opens a federation in this process through its bootstrap file. MinetraDriverFactory loads it
 * by name for a bootstrap path.
 * <p>
 * As an XA driver it hands out the prepared branches of the federation, those of running
 * sessions and those that recovery restored after a restart, and ends them by their Xid.
 */
public final class EmbeddedDriver implements MinetraDriverIf, XaDriver {

    private final String bootstrapPath;

    private Server server;

    public EmbeddedDriver(String bootstrapPath) {
        this.bootstrapPath = bootstrapPath;
    }

    public void init() {
        init(0, null);
    }

    /**
     * Opens the federation with a page cache of the given size (0 for the default). The socket
     * factory is not used in this process.
     */
    public synchronized void init(int cachePages, SocketFactory socketFactory) {
        if (server == null)
            server = Server.open(bootstrapPath, cachePages);
    }

    public synchronized DatabaseSession createSession() {
        if (server == null)
            throw new MinetraException(100, "The driver is not initialized");
        return server.createSession();
    }

    public synchronized void close() {
        if (server != null) {
            server.release();
            server = null;
        }
    }

    /** The prepared branches of the federation, also those a restart recovered. */
    public Xid[] recover() {
        Server current = server;
        return current == null ? new Xid[0] : current.getPreparedXids();
    }

    /** A prepared branch needs nothing more; any other is unknown. */
    public void prepare(Xid xid) throws XAException {
        prepared(xid);
    }

    public void commit(Xid xid) throws XAException {
        SessionImpl session = prepared(xid);
        session.join();
        try {
            session.commit();
        } finally {
            session.terminate();
        }
    }

    public void rollback(Xid xid) throws XAException {
        SessionImpl session = prepared(xid);
        session.join();
        try {
            session.rollback();
        } finally {
            session.terminate();
        }
    }

    private SessionImpl prepared(Xid xid) throws XAException {
        Server current = server;
        SessionImpl session = current == null ? null : current.getPrepared(xid);
        if (session == null)
            throw new XAException(XAException.XAER_NOTA);
        return session;
    }
}
