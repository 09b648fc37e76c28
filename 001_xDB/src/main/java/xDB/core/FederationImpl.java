package xDB.core;

import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.error.MinetraException;
import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;

import java.nio.channels.WritableByteChannel;
import java.util.LinkedHashSet;
import java.util.Set;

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

    /** The index plugin configurations registered with the federation. */
    public Set<MinetraIndexPluginConfigurationIf> getConfiguredPlugins() {
        return new LinkedHashSet<MinetraIndexPluginConfigurationIf>(
                new IndexPluginCollection(session).getAll());
    }

    public void createDatabase(String databaseName, String administratorPassword) {
        checkSuperuser().createDatabase(databaseName, administratorPassword);
    }
}
