package xDB.core;

import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * A stored index: the definition record of an index in the storage of the library child it belongs
 * to. The record has a fixed layout: the kind of index (which class loads it, see {@link #load}) @0,
 * the segment state of its target @1, the options @2, the creation and modification times @10 and
 * @18, the address of its store (the B-tree that holds the entries) @26, of its path
 * specification @34, of its texts (name, description, plugin configuration) @42 and of its library
 * child @50. The texts live in a record of their own that a change replaces.
 */
public abstract class Cursor2 extends PageNodeBase implements Index2 {

    static final int KIND = 0, STATE = 1, OPTIONS = 2, CREATED = 10, MODIFIED = 18, STORE = 26, HEAD = 34,
            TEXTS = 42, CONTEXT = 50, LENGTH = 58;

    /** Kinds of stored index: the code in the record says which class loads it. */
    static final int LIBRARY_NAME = 1, ELEMENT_NAME = 2, ID_ATTRIBUTE = 3, LIBRARY_ID = 4, SELECTED_NAMES = 5,
            METADATA_VALUE = 6, METADATA_FULL_TEXT = 7, NODE_FILTER = 8, VALUE = 9, FULL_TEXT = 10, PATH_VALUE = 12;

    private String name;

    private String description;

    private byte[] plugin;

    public Cursor2(Page page, int slot) {
        super(page, slot);
    }

    /* ------------------------------------------------------------------
     *  Creation and loading
     * ------------------------------------------------------------------ */

    public static <T extends Cursor2> T createIndex(Context context, int kind, String name, int options) {
        return createIndex(context, kind, name, options, null);
    }

    /** A new index record of the kind in the storage of the library child (not yet in its list). */
    @SuppressWarnings("unchecked")
    public static <T extends Cursor2> T createIndex(Context context, int kind, String name, int options,
            byte[] plugin) {
        Session2 session = context.getInternalSession();
        long address = allocateSlot(session, context.getStorageId(), LENGTH);
        Page page = session.getPage(pageIdOf(address));
        byte[] data = page.getWritableData();
        int start = recordStart(data, slotAt(address));
        data[start + KIND] = (byte) kind;
        long now = System.currentTimeMillis();
        writeLong(data, start + OPTIONS, options);
        writeLong(data, start + CREATED, now);
        writeLong(data, start + MODIFIED, now);
        writeLong(data, start + CONTEXT, ((PageNodeBase) context).getAddress());
        T index = (T) load(session, address);
        index.writeTexts(name, null, plugin);
        return index;
    }

    /** The stored index at the address. */
    public static Cursor2 load(Session2 session, long address) {
        Page page = session.getPage(pageIdOf(address));
        int slot = slotAt(address);
        byte[] data = page.getData();
        switch (data[recordStart(data, slot) + KIND]) {
        case LIBRARY_NAME:
            return new LibraryNameIndexFactory(page, slot);
        case ELEMENT_NAME:
            return new ElementNameIndexFactory(page, slot);
        case ID_ATTRIBUTE:
            return new IdAttributeIndexFactory(page, slot);
        case LIBRARY_ID:
            return new LibraryIdIndex(page, slot);
        case SELECTED_NAMES:
            return new SelectedElementNameIndexFactory(page, slot);
        case METADATA_VALUE:
            return new MetadataValueIndexFactory(page, slot);
        case METADATA_FULL_TEXT:
            return new MetadataFullTextIndexFactory(page, slot);
        case NODE_FILTER:
            return new NodeFilterIndexFactory(page, slot);
        case VALUE:
            return new ValueCodec(page, slot);
        case FULL_TEXT:
            return new FullTextIndexFactory(page, slot);
        case PATH_VALUE:
            return new PathValueIndex(page, slot);
        default:
            throw new MinetraException(104, "No index at " + address);
        }
    }

    /**
     * The plugin configuration in the form the record keeps: a serializable configuration as itself,
     * another one by its class name (made again with its public constructor without arguments).
     */
    public static byte[] encodePluginConfiguration(MinetraIndexPluginConfigurationIf configuration) {
        if (configuration == null)
            return null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(configuration instanceof Serializable ? configuration : configuration.getClass().getName());
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new MinetraException(2006, e);
        }
    }

    static MinetraIndexPluginConfigurationIf decodePluginConfiguration(Session2 session, byte[] plugin) {
        if (plugin == null)
            return null;
        try {
            Object o = new ObjectInputStream(new ByteArrayInputStream(plugin)).readObject();
            if (o instanceof String)
                o = session.classForName((String) o).getDeclaredConstructor().newInstance();
            return (MinetraIndexPluginConfigurationIf) o;
        } catch (Exception e) {
            throw new MinetraException(2006, e);
        }
    }

    /* ------------------------------------------------------------------
     *  The record
     * ------------------------------------------------------------------ */

    long readField(int field) {
        byte[] data = getSlotPage().getData();
        return readLong(data, recordStart(data, getSlot()) + field);
    }

    void writeField(int field, long value) {
        checkWritable();
        byte[] data = getSlotPage().getWritableData();
        writeLong(data, recordStart(data, getSlot()) + field, value);
    }

    void setStateCode(int state) {
        checkWritable();
        byte[] data = getSlotPage().getWritableData();
        data[recordStart(data, getSlot()) + STATE] = (byte) state;
    }

    /** A record of its own holding the bytes, in the owner's storage; returns its address. */
    static long storeBytes(Session2 session, long owner, byte[] bytes) {
        long address = allocateSlot(session, owner, Math.max(bytes.length, 1));
        byte[] data = session.getPage(pageIdOf(address)).getWritableData();
        System.arraycopy(bytes, 0, data, recordStart(data, slotAt(address)), bytes.length);
        return address;
    }

    static byte[] readBytes(Session2 session, long address) {
        byte[] data = session.getPage(pageIdOf(address)).getData();
        int off = slotOffset(data, slotAt(address));
        int start = Page.readUnsignedShort(data, off);
        byte[] bytes = new byte[Page.readUnsignedShort(data, off - 2) - start];
        System.arraycopy(data, start, bytes, 0, bytes.length);
        return bytes;
    }

    /** Reads the texts (again: another handle or a rollback may have changed them). */
    private void readTexts() {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(readBytes(getSession(),
                    readField(TEXTS))));
            name = in.readUTF();
            description = in.readBoolean() ? in.readUTF() : null;
            int n = in.readInt();
            if (n >= 0) {
                plugin = new byte[n];
                in.readFully(plugin);
            }
        } catch (IOException e) {
            throw new MinetraException(104, e);
        }
    }

    void writeTexts(String name, String description, byte[] plugin) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(name);
            out.writeBoolean(description != null);
            if (description != null)
                out.writeUTF(description);
            out.writeInt(plugin == null ? -1 : plugin.length);
            if (plugin != null)
                out.write(plugin);
            long old = readField(TEXTS);
            writeField(TEXTS, storeBytes(getSession(), getOwnerId(), bytes.toByteArray()));
            if (old != 0L)
                freeSlot(getSession(), old);
        } catch (IOException e) {
            throw new MinetraException(104, e);
        }
        this.name = name;
        this.description = description;
        this.plugin = plugin;
        writeField(MODIFIED, System.currentTimeMillis());
    }

    /** A text that the kind of index keeps with the record (a metadata key, names, a class name). */
    String getText() {
        long address = readField(HEAD);
        return address == 0L ? null : new String(readBytes(getSession(), address), StandardCharsets.UTF_8);
    }

    void setText(String text) {
        writeField(HEAD, storeBytes(getSession(), getOwnerId(), text.getBytes(StandardCharsets.UTF_8)));
    }

    /* ------------------------------------------------------------------
     *  The index
     * ------------------------------------------------------------------ */

    /** The library child the index belongs to. */
    public Context getContext() {
        long address = readField(CONTEXT);
        return Context.contextOf(getSession().getPage(pageIdOf(address)), slotAt(address));
    }

    public Session2 getCatalog() {
        return getSession();
    }

    public String getName() {
        readTexts();
        return name;
    }

    public void setName(String name) {
        Assert.paramNotEmpty(name, "name");
        readTexts();
        if (!name.equals(this.name) && getContext().getIndexList().getIndex(name) != null)
            throw new MinetraException(106, name);
        writeTexts(name, description, plugin);
    }

    public String getDescription() {
        readTexts();
        return description;
    }

    public void setDescription(String description) {
        readTexts();
        writeTexts(name, description, plugin);
    }

    public MinetraIndexPluginConfigurationIf getPluginConfiguration() {
        readTexts();
        return decodePluginConfiguration(getSession(), plugin);
    }

    public int getOptions() {
        return (int) readField(OPTIONS);
    }

    public Date getCreated() {
        return new Date(readField(CREATED));
    }

    public Date getLastModified() {
        return new Date(readField(MODIFIED));
    }

    public MinetraUserIf getOwner() {
        return getSession().getUser();
    }

    public MinetraAuthorityIf getAuthority() {
        return ((StoredNode) getContext()).getAuthority();
    }

    public MinetraSegmentIf getSegment() {
        return getContext().getSegment();
    }

    public boolean isKeySorted() {
        return true;
    }

    /** Locks the library child the index belongs to. */
    public void lock(int mode) {
        getSession().lockPage(getContext().getStorageId(), mode);
    }

    public long getLockingContextId() {
        return getContext().getStorageId();
    }

    /** Builds the index again from the nodes it indexes. */
    public void rebuildIndex() {
        MinetraIndexAdderIf adder = getContext().getIndexAdder();
        adder.rebuildIndex(this);
        adder.doAddIndexes();
    }

    /** The kind of the keys of the store (see ValueCodec.toKeyType). */
    public abstract int getKeyType();

    /** Empties the index before it is built again. */
    public abstract void prepareRebuild();

    /** Frees the index: its entries, its path specification and its record. */
    public void destroy() {
        for (int field : new int[] { TEXTS, HEAD }) {
            long address = readField(field);
            if (address != 0L)
                freeSlot(getSession(), address);
        }
        releaseSlot();
    }

    /* ------------------------------------------------------------------
     *  What the index selects; each kind answers its own
     * ------------------------------------------------------------------ */

    public String getElementURI() {
        return null;
    }

    public String getElementName() {
        return null;
    }

    public String getAttributeURI() {
        return null;
    }

    public String getAttributeName() {
        return null;
    }

    public String[] getSelectedElementIndexNames() {
        return null;
    }

    public String getMetadataKeyName() {
        return null;
    }

    public String getAnalyzerClassName() {
        return null;
    }

    public String getPathIndexPath() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Cursor2 && ((Cursor2) o).getAddress() == getAddress()
                && ((Cursor2) o).getSession() == getSession();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(getAddress());
    }
}
