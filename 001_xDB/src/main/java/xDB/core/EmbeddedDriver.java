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
 * As an XA driver it keeps no prepared branch beyond its session: recovery rolls back what did
 * not commit, so after a restart there is no branch left to recover.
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

    public Xid[] recover() {
        return new Xid[0];
    }

    public void prepare(Xid xid) throws XAException {
        throw new XAException(XAException.XAER_NOTA);
    }

    public void commit(Xid xid) throws XAException {
        throw new XAException(XAException.XAER_NOTA);
    }

    public void rollback(Xid xid) throws XAException {
        throw new XAException(XAException.XAER_NOTA);
    }
}
