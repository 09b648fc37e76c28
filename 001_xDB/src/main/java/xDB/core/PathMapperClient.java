/*
 * Sends path-mapping requests as serialized objects over a server connection and reads replies
 * framed as a version int, a type byte, an argument count and that many objects. The constructor
 * consumes an initial reply whose first argument is expected to be null, which leaves the stream
 * ready for requests. Each getPath call writes one MapperData, closes the output stream, then
 * reads the mapped path.
 */
package xDB.core;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Client-side of an {@link MinetraFederationFactoryIf.PathMapper}. Sends
 * {@link #getPath(String, String, String)} requests over a server connection
 * and reads the mapped path from the reply.
 */
public final class PathMapperClient implements MinetraFederationFactoryIf.PathMapper {

    private final ServerConnection connection;

    /**
     * Creates a new instance
     *
     * @param connection connection to use
     * @throws IOException if reading the initial reply fails
     */
    public PathMapperClient(ServerConnection connection)
            throws IOException {
        this.connection = connection;
        // read initial reply
        String reply = readReply();
        assert reply == null : reply;
    }

    private String readReply() throws IOException {
        try {
            ObjectInputStream in = connection.getObjectInputStream();
            // Only protocol version 2 and type byte 10 are accepted; anything else raises
            // IllegalArgumentException rather than IOException.
            int version = in.readInt();
            if (version != 2) {
                throw new IllegalArgumentException("Incorrect protocol version");
            }
            int type = in.readByte();
            if (type != 10) {
                throw new IllegalArgumentException("Unexpected request type " + type);
            }
            int nargs = in.readInt();
            Object[] args = new Object[nargs];
            for (int i = 0; i < nargs; i++) {
                args[i] = in.readObject();
            }
            // The first argument is the result. A reply with no arguments fails with
            // ArrayIndexOutOfBoundsException, and a non-String first argument fails with
            // ClassCastException.
            return (String) args[0];
        } catch (ClassNotFoundException cnfe) {
            // Rethrows the class lookup failure as an IOException subtype with its cause kept, so
            // callers only handle IOException.
            InvalidClassException ioe = new InvalidClassException("Returned unknown class");
            ioe.initCause(cnfe);
            throw ioe;
        }
    }

    public String getPath(String originalPath, String databaseName, String segmentId) throws IOException {
        MapperData data = new MapperData(originalPath, databaseName, segmentId);
        ObjectOutputStream out = connection.getObjectOutputStream();
        out.writeObject(data);
        // The stream is closed before readReply, so the reply is read only after the whole request
        // has been written.
        out.close();
        return readReply();
    }

    /**
     * Serializable arguments of a path mapping request
     *
     */
    static final class MapperData implements Serializable {
        private String originalPath;
        private String databaseName;
        private String segmentId;

        public MapperData(String originalPath, String databaseName, String segmentId) {
            this.originalPath = originalPath;
            this.databaseName = databaseName;
            this.segmentId = segmentId;
        }

        /**
         * Applies the three stored fields to the given mapper, so a MapperData can be replayed
         * against any PathMapper implementation.
         */
        public String resolve(MinetraFederationFactoryIf.PathMapper mapper) throws IOException {
            return mapper.getPath(originalPath, databaseName, segmentId);
        }

    }
}
