package xDB.core;

import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.error.MinetraException;

import java.nio.channels.WritableByteChannel;

/**
 * The federation as a session's superuser sees it.
 */
public final class FederationImpl implements MinetraFederationIf {

    private final SessionImpl session;

    FederationImpl(SessionImpl session) {
        this.session = session;
    }

    private Server checkSuperuser() {
        session.checkOpen();
        if (!session.isSuperuser())
            throw new MinetraException(123);
        return session.getServer();
    }

    /**
     * Writes a backup of every database of the federation. The options are not interpreted.
     */
    public void backup(WritableByteChannel out, int options) {
        checkSuperuser().backup(out);
    }

    public void createDatabase(String databaseName, String administratorPassword) {
        checkSuperuser().createDatabase(databaseName, administratorPassword);
    }
}
