package xDB.core;

import com.minetra.error.MinetraException;
import com.minetra.kernel.schema.DatabaseType;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A database of a server: its segments, and its catalog page, the first page of the default
 * segment, which holds the users of the database.
 * <p>
 * Catalog page layout after the common header: owner @19, page type 2 @26, number of users @27
 * (2 bytes), then per user its name length (2 bytes), the name, a 16-byte salt and the SHA-256 of
 * salt, name and password (32 bytes).
 */
public final class Database {

    public static final String DEFAULT_SEGMENT = "default";

    static final int CATALOG_PAGE_TYPE = 2;

    private static final int SALT = 16;

    private static final int HASH = 32;

    private final Server server;

    private final String name;

    private final Map<String, Segment2> segments = new LinkedHashMap<String, Segment2>();

    Database(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Server getServer() {
        return server;
    }

    /** The id that names the database to segments: the id of its catalog page. */
    public long getOwnerId() {
        return getRootPageId();
    }

    /**
     * The catalog page: the first page allocated in the default segment, after its header.
     */
    public long getRootPageId() {
        return getSegment(DEFAULT_SEGMENT).getHeaderId() + 1L;
    }

    public synchronized Segment2 getSegment(String id) {
        return segments.get(id);
    }

    public synchronized Collection<Segment2> getSegments() {
        return new ArrayList<Segment2>(segments.values());
    }

    synchronized void addSegment(Segment2 segment) {
        segments.put(segment.getId(), segment);
    }

    /**
     * Takes a segment (back) into the database; outside recovery the bootstrap file is written.
     */
    public void attachSegment(Segment2 segment, boolean isRedoing) {
        addSegment(segment);
        if (!isRedoing)
            server.saveBootstrap();
    }

    void writeDescriptor(DatabaseType databaseDesc) {
        databaseDesc.setName(name);
        for (Segment2 segment : getSegments())
            segment.writeDescriptor(databaseDesc);
    }

    /* ------------------------------------------------------------------
     *  Users
     * ------------------------------------------------------------------ */

    /** The name of the administrator every new database gets. */
    static String getAdministratorName() {
        String adminName = Config.getString("com.minetra.core.administrator");
        return adminName != null ? adminName : "Administrator";
    }

    /**
     * Writes the catalog with one user into a new catalog page.
     */
    static void writeCatalog(byte[] data, String user, String password) {
        byte[] salt = newSalt();
        Page.writeShort(data, 27, 1);
        int len = Page.utf8Length(user);
        Page.writeShort(data, 29, len);
        int k = Page.writeString(data, 31, user);
        System.arraycopy(salt, 0, data, k, SALT);
        System.arraycopy(hash(salt, user, password), 0, data, k + SALT, HASH);
    }

    /**
     * Checks a user's password against the committed catalog page.
     */
    boolean checkUser(String user, String password) {
        byte[] data = server.getPageCache().getPage(server, getRootPageId()).getData();
        if (Page.getPageType(data) != CATALOG_PAGE_TYPE)
            return false;
        int count = Page.readUnsignedShort(data, 27);
        int k = 29;
        for (int i = 0; i < count; i++) {
            int len = Page.readUnsignedShort(data, k);
            String entry = Page.readString(data, k + 2, k + 2 + len);
            k += 2 + len;
            if (entry.equals(user)) {
                byte[] salt = Arrays.copyOfRange(data, k, k + SALT);
                byte[] stored = Arrays.copyOfRange(data, k + SALT, k + SALT + HASH);
                return MessageDigest.isEqual(stored, hash(salt, user, password));
            }
            k += SALT + HASH;
        }
        return false;
    }

    /** SHA-256 of salt, name and password. */
    static byte[] hash(byte[] salt, String user, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            digest.update(user.getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            digest.update(password.getBytes(StandardCharsets.UTF_8));
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new MinetraException(2, e);
        }
    }

    static byte[] newSalt() {
        byte[] salt = new byte[SALT];
        new SecureRandom().nextBytes(salt);
        return salt;
    }
}
