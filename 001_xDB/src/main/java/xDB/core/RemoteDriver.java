package xDB.core;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.SocketFactory;

/**
 * Connects to a database server (DatabaseServer) at a URL "minetra://host:port".
 * MinetraDriverFactory loads it by name for such a URL. Each session is one connection, and the
 * server runs it as a session of its federation.
 */
public final class RemoteDriver implements MinetraDriverIf {

    private final String host;
    private final int port;

    private boolean initialized;
    private SocketFactory socketFactory;
    private final List<RemoteSession> sessions = Collections.synchronizedList(new ArrayList<RemoteSession>());

    /**
     * @throws MinetraException 2009 if the URL names no host and port
     */
    public RemoteDriver(String url) {
        String address = url.substring(MinetraDriverFactory.URL_PREFIX.length());
        int colon = address.lastIndexOf(':');
        try {
            host = address.substring(0, colon);
            port = Integer.parseInt(address.substring(colon + 1));
        } catch (RuntimeException e) {
            throw new MinetraException(ServerConnection.CONNECTION_FAILED, e, url);
        }
    }

    /**
     * Initializes the driver for plain connections.
     */
    public void init() {
        init(0, null);
    }

    /**
     * Initializes the driver; its sessions connect with the socket factory (plain sockets if it
     * is null). The cache is the server's, so its size is not used.
     */
    public synchronized void init(int cachePages, SocketFactory socketFactory) {
        this.socketFactory = socketFactory;
        initialized = true;
    }

    /**
     * Opens a connection to the server for a new session.
     *
     * @throws MinetraException 2009 if the connection cannot be made
     */
    public synchronized RemoteSession createSession() {
        if (!initialized)
            throw new MinetraException(100, "The driver is not initialized");
        RemoteSession session = new RemoteSession(ServerConnection.open(socketFactory, host, port));
        sessions.add(session);
        return session;
    }

    /**
     * Ends the sessions of the driver.
     */
    public void close() {
        RemoteSession[] open = sessions.toArray(new RemoteSession[0]);
        for (RemoteSession session : open)
            session.terminate();
        synchronized (this) {
            initialized = false;
        }
    }

    /**
     * A session on the server; as the superuser's federation it also backs up and restores.
     */
    public final class RemoteSession implements MinetraSessionIf, MinetraFederationIf {

        private final ServerConnection connection;
        private volatile boolean terminated;

        RemoteSession(ServerConnection connection) {
            this.connection = connection;
        }

        public void connect(String userName, String password, String databaseName) {
            call(ServerConnection.CONNECT, userName, password, databaseName);
        }

        public void setReadOnlyMode(boolean readOnly) {
            call(ServerConnection.READ_ONLY, readOnly);
        }

        public MinetraDatabaseIf getDatabase() {
            throw new MinetraException(100, "Databases are not available over a server connection");
        }

        public MinetraFederationIf getFederation() {
            return this;
        }

        public void begin() {
            call(ServerConnection.BEGIN);
        }

        public void commit() {
            call(ServerConnection.COMMIT);
        }

        public void rollback() {
            call(ServerConnection.ROLLBACK);
        }

        public boolean isOpen() {
            return (Boolean) call(ServerConnection.IS_OPEN);
        }

        /**
         * The server's thread of the connection runs the session; there is nothing to join.
         */
        public void join() {
        }

        public void leave() {
        }

        /**
         * Closes the connection; the server ends its session and rolls back an open transaction.
         */
        public void terminate() {
            terminated = true;
            connection.close();
            sessions.remove(this);
        }

        public void setWaitOption(int waitOption) {
            call(ServerConnection.WAIT_OPTION, waitOption);
        }

        public MinetraXQueryCompilerIf createXQueryCompiler() {
            throw new MinetraException(100, "XQuery is not available over a server connection");
        }

        /**
         * Writes a backup of the server's federation to the channel.
         */
        public void backup(WritableByteChannel out, int options) {
            try {
                exchange(out, null, null, ServerConnection.BACKUP, options);
            } catch (IOException e) {
                throw new MinetraException(2006, e);
            }
        }

        public void createDatabase(String databaseName, String administratorPassword) {
            call(ServerConnection.CREATE_DATABASE, databaseName, administratorPassword);
        }

        /**
         * Restores a backup read from the channel as a federation of the server with the given
         * bootstrap file, as the superuser. The server asks the mapper where each file goes.
         */
        public void restoreFederation(ReadableByteChannel in, String bootstrapPath,
                MinetraFederationFactoryIf.PathMapper mapper) throws IOException {
            exchange(null, in, mapper, ServerConnection.RESTORE, bootstrapPath, mapper != null);
        }

        private Object call(int type, Object... args) {
            try {
                return exchange(null, null, null, type, args);
            } catch (IOException e) {
                throw new MinetraException(2006, e);
            }
        }

        /**
         * Sends a request and answers the server's intermediate replies until the last one.
         */
        private synchronized Object exchange(WritableByteChannel out, ReadableByteChannel in,
                MinetraFederationFactoryIf.PathMapper mapper, int type, Object... args) throws IOException {
            if (terminated)
                throw new MinetraException(113);
            Object reply;
            try {
                connection.send(type, args);
                if (mapper != null)
                    connection.send(ServerConnection.MAPPER_REPLY, (Object) null);
                for (reply = connection.readReply(); ; reply = connection.readReply()) {
                    if (reply instanceof byte[]) {
                        ByteBuffer data = ByteBuffer.wrap((byte[]) reply);
                        while (data.hasRemaining())
                            out.write(data);
                    } else if (reply instanceof Integer) {
                        ByteBuffer data = ByteBuffer.allocate((Integer) reply);
                        int n = in.read(data);
                        connection.send(ServerConnection.DATA, n < 0 ? null : Arrays.copyOf(data.array(), n));
                    } else if (reply instanceof PathMapperClient.MapperData) {
                        connection.send(ServerConnection.MAPPER_REPLY, ((PathMapperClient.MapperData) reply).resolve(mapper));
                    } else {
                        break;
                    }
                }
            } catch (ClassNotFoundException e) {
                terminate();
                throw new MinetraException(2006, e);
            } catch (IOException e) {
                // a request that broke off leaves the connection out of step
                terminate();
                throw e;
            }
            if (reply instanceof RuntimeException)
                throw (RuntimeException) reply;
            if (reply instanceof IOException)
                throw (IOException) reply;
            return reply;
        }
    }
}
