package xDB.core;

import com.minetra.error.MinetraException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;

/**
 * One connection between a remote driver's session and the database server, over a socket
 * (TLS when the socket factory makes TLS sockets). Both sides talk in object streams that stay
 * open as long as the connection:
 * <ul>
 * <li>a request, from the client, is the protocol version (int 2), its type (byte), the number of
 * arguments (int) and the arguments (objects);</li>
 * <li>a reply, from the server, is one object. A request gets any number of intermediate
 * replies, each answered by one request: a byte[] (backup data), an Integer (the server wants
 * that many bytes of restore data; answered by {@link #DATA}) and a
 * {@link PathMapperClient.MapperData} (answered by {@link #MAPPER_REPLY}). The last reply is
 * the result (null or a Boolean) or the exception the request ended with.</li>
 * </ul>
 * Closing the output stream ends a message: it is flushed, and the socket stays open.
 */
public final class ServerConnection {

    static final int VERSION = 2;

    static final int CONNECT = 1;
    static final int READ_ONLY = 2;
    static final int BEGIN = 3;
    static final int COMMIT = 4;
    static final int ROLLBACK = 5;
    static final int IS_OPEN = 6;
    static final int WAIT_OPTION = 7;
    static final int BACKUP = 8;
    static final int CREATE_DATABASE = 9;
    /** The path a PathMapper returned; also sent once with null before a restore with a mapper. */
    static final int MAPPER_REPLY = 10;
    static final int RESTORE = 11;
    /** A chunk of restore data, or null at its end. */
    static final int DATA = 12;
    static final int TERMINATE = 13;

    /** Error code when no connection to the server can be made. */
    static final int CONNECTION_FAILED = 2009;

    /** The classes of the arguments a remote driver sends; the server reads no others. */
    private static final ObjectInputFilter REQUEST_CLASSES = ObjectInputFilter.Config.createFilter(
            "java.lang.String;java.lang.Boolean;java.lang.Integer;java.lang.Number;[B;!*");

    private final Socket socket;
    private final ObjectOutputStream out;
    private final ObjectInputStream in;
    private boolean requestsFiltered;

    ServerConnection(Socket socket) throws IOException {
        this.socket = socket;
        if (socket instanceof SSLSocket)
            ((SSLSocket) socket).startHandshake();
        out = new MessageOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        out.flush();
        in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
    }

    /**
     * Connects to a server; a null factory makes plain sockets.
     *
     * @throws MinetraException 2009 if the connection cannot be made
     */
    static ServerConnection open(SocketFactory factory, String host, int port) {
        Socket socket = null;
        try {
            socket = (factory == null ? SocketFactory.getDefault() : factory).createSocket(host, port);
            return new ServerConnection(socket);
        } catch (IOException e) {
            if (socket != null)
                close(socket);
            throw new MinetraException(CONNECTION_FAILED, e, host + ":" + port);
        }
    }

    public ObjectInputStream getObjectInputStream() {
        return in;
    }

    public ObjectOutputStream getObjectOutputStream() {
        return out;
    }

    void send(int type, Object... args) throws IOException {
        out.writeInt(VERSION);
        out.writeByte(type);
        out.writeInt(args.length);
        for (Object arg : args)
            out.writeObject(arg);
        out.close();
    }

    /**
     * Reads a request: its type is the first element, its arguments follow. From the first request
     * on, the stream reads only the classes of request arguments.
     */
    Object[] readRequest() throws IOException, ClassNotFoundException {
        if (!requestsFiltered) {
            in.setObjectInputFilter(REQUEST_CLASSES);
            requestsFiltered = true;
        }
        if (in.readInt() != VERSION)
            throw new IllegalArgumentException("Incorrect protocol version");
        int type = in.readByte();
        Object[] request = new Object[in.readInt() + 1];
        request[0] = Integer.valueOf(type);
        for (int i = 1; i < request.length; i++)
            request[i] = in.readObject();
        return request;
    }

    void reply(Object reply) throws IOException {
        out.writeObject(reply);
        out.close();
    }

    Object readReply() throws IOException, ClassNotFoundException {
        return in.readObject();
    }

    void close() {
        close(socket);
    }

    static void close(Closeable socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // the connection is gone either way
        }
    }

    /**
     * Object stream whose close ends a message: it flushes, and forgets the objects written so
     * that the next message sends them again.
     */
    private static final class MessageOutputStream extends ObjectOutputStream {

        MessageOutputStream(OutputStream out) throws IOException {
            super(out);
        }

        @Override
        public void close() throws IOException {
            reset();
            flush();
        }
    }
}
