package xDB.core;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.error.MinetraException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The database server: it opens a federation and answers the sessions of remote drivers
 * ("minetra://host:port") on a port of the loopback address or of a configured address, over TLS
 * with the key of a PKCS12 key store when one is configured. Each connection gets a thread and a
 * session of the federation; see ServerConnection for the protocol.
 * <p>
 * Set the bootstrap file and the port (0 picks a free one), optionally the address, key store and
 * key store password, then call start; stop ends the connections and closes the federation.
 */
public final class DatabaseServer {

    private String bootstrap;
    private String address;
    private int port;
    private String keyStore;
    private String keyStorePassword;

    private EmbeddedDriver driver;
    private ServerSocket serverSocket;
    private Thread acceptor;
    private final Map<Socket, Thread> connections = new HashMap<Socket, Thread>();

    /**
     * Starts a server: <code>DatabaseServer &lt;bootstrap file&gt; &lt;port&gt;</code>. The settings
     * com.minetra.server.address, com.minetra.server.keyStore and
     * com.minetra.server.keyStorePassword (-D...) give the address and the PKCS12 key store.
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: DatabaseServer <bootstrap file> <port>");
            System.exit(1);
        }
        DatabaseServer server = new DatabaseServer();
        server.setBootstrap(args[0]);
        server.setPort(Integer.parseInt(args[1]));
        server.setAddress(Config.getString("com.minetra.server.address"));
        server.setKeyStore(Config.getString("com.minetra.server.keyStore"));
        server.setKeyStorePassword(Config.getString("com.minetra.server.keyStorePassword"));
        server.start();
        System.out.println("Listening on " + server.serverSocket.getLocalSocketAddress()
                + (server.keyStore != null ? " (TLS)" : ""));
    }

    public void setBootstrap(String bootstrap) {
        this.bootstrap = bootstrap;
    }

    /**
     * The host name or address to listen on; null for the loopback address.
     */
    public void setAddress(String address) {
        this.address = address;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * The PKCS12 key store with the server's key; null for plain connections.
     */
    public void setKeyStore(String keyStore) {
        this.keyStore = keyStore;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    /**
     * Returns the port the server listens on.
     */
    public synchronized int getPort() {
        return serverSocket != null ? serverSocket.getLocalPort() : port;
    }

    /**
     * Opens the federation and listens for connections.
     */
    public synchronized void start() throws IOException {
        InetAddress bindAddress = address == null ? InetAddress.getLoopbackAddress() : InetAddress.getByName(address);
        ServerSocket socket = keyStore == null ? new ServerSocket(port, 50, bindAddress)
                : createSslContext().getServerSocketFactory().createServerSocket(port, 50, bindAddress);
        try {
            driver = new EmbeddedDriver(bootstrap);
            driver.init();
        } catch (RuntimeException e) {
            socket.close();
            throw e;
        }
        serverSocket = socket;
        acceptor = new Thread(() -> accept(socket), "xdb server " + socket.getLocalPort());
        acceptor.start();
    }

    private SSLContext createSslContext() throws IOException {
        char[] password = keyStorePassword == null ? null : keyStorePassword.toCharArray();
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(keyStore);
            try {
                store.load(in, password);
            } finally {
                in.close();
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot use the key store " + keyStore, e);
        }
    }

    /**
     * Stops listening, ends the connections and their sessions, and closes the federation.
     */
    public void stop() throws InterruptedException {
        Thread[] threads;
        synchronized (this) {
            if (serverSocket == null)
                return;
            ServerConnection.close(serverSocket);
            serverSocket = null;
        }
        acceptor.join();
        synchronized (connections) {
            for (Socket socket : connections.keySet())
                ServerConnection.close(socket);
            threads = connections.values().toArray(new Thread[0]);
        }
        for (Thread thread : threads)
            thread.join();
        synchronized (this) {
            driver.close();
            driver = null;
        }
    }

    private void accept(ServerSocket listener) {
        for (;;) {
            final Socket socket;
            try {
                socket = listener.accept();
            } catch (IOException e) {
                return; // stopped
            }
            Thread thread = new Thread(() -> serve(socket), "xdb connection " + socket.getRemoteSocketAddress());
            thread.setDaemon(true);
            synchronized (connections) {
                connections.put(socket, thread);
            }
            thread.start();
        }
    }

    /**
     * Answers the requests of one connection until the client closes it.
     */
    private void serve(Socket socket) {
        DatabaseSession session = null;
        try {
            ServerConnection connection = new ServerConnection(socket);
            session = driver.createSession();
            for (;;) {
                Object[] request = connection.readRequest();
                Object reply;
                try {
                    reply = handle(connection, session, request);
                } catch (RuntimeException | IOException e) {
                    reply = e;
                }
                connection.reply(reply);
            }
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            // the client went away, or the server stopped
        } finally {
            if (session != null)
                session.terminate();
            ServerConnection.close(socket);
            synchronized (connections) {
                connections.remove(socket);
            }
        }
    }

    private Object handle(ServerConnection connection, DatabaseSession session, Object[] request) throws IOException {
        switch ((Integer) request[0]) {
        case ServerConnection.CONNECT:
            session.connect((String) request[1], (String) request[2], (String) request[3]);
            return null;
        case ServerConnection.READ_ONLY:
            session.setReadOnlyMode((Boolean) request[1]);
            return null;
        case ServerConnection.BEGIN:
            session.begin();
            return null;
        case ServerConnection.COMMIT:
            session.commit();
            return null;
        case ServerConnection.ROLLBACK:
            session.rollback();
            return null;
        case ServerConnection.IS_OPEN:
            return session.isOpen();
        case ServerConnection.WAIT_OPTION:
            session.setWaitOption((Integer) request[1]);
            return null;
        case ServerConnection.BACKUP:
            session.getFederation().backup(new ConnectionChannel(connection), (Integer) request[1]);
            return null;
        case ServerConnection.CREATE_DATABASE:
            session.getFederation().createDatabase((String) request[1], (String) request[2]);
            return null;
        case ServerConnection.RESTORE:
            MinetraFederationFactoryIf.PathMapper mapper = (Boolean) request[2] ? new PathMapperClient(connection) : null;
            if (!session.isSuperuser())
                throw new MinetraException(123);
            new FederationFactory().restoreFederation(new ConnectionChannel(connection), (String) request[1], mapper);
            return null;
        default:
            throw new MinetraException(100, "Unknown request " + request[0]);
        }
    }

    /**
     * Backup data goes to the client as replies; restore data is asked of it.
     */
    private static final class ConnectionChannel implements ByteChannel {

        private final ServerConnection connection;

        ConnectionChannel(ServerConnection connection) {
            this.connection = connection;
        }

        public int write(ByteBuffer src) throws IOException {
            byte[] data = new byte[src.remaining()];
            src.get(data);
            connection.reply(data);
            return data.length;
        }

        public int read(ByteBuffer dst) throws IOException {
            connection.reply(dst.remaining());
            Object[] request;
            try {
                request = connection.readRequest();
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
            byte[] data = (byte[]) request[1];
            if (data == null)
                return -1;
            dst.put(data);
            return data.length;
        }

        public boolean isOpen() {
            return true;
        }

        public void close() {
        }
    }
}
