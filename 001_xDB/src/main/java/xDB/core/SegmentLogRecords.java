package xDB.core;

import com.minetra.core.interfaces.MinetraSegmentIf.SegmentState;
import com.minetra.core.interfaces.MinetraSegmentIf.SegmentUsage;

/**
 * Log records of segment-level changes: a datafile added, and the state and usage changes. They
 * are whole records that the server writes itself (no transaction, never undone). Body: the kind
 * at 24, the file's number in its segment (int at 25, only for a new datafile), then the database
 * name, the segment id and, for a new datafile, its path, as strings separated by 0xFF.
 */
public final class SegmentLogRecords extends LogRecord {

    private static final int ADD_DATAFILE = 0;
    private static final int DETACH_POINT = 1;
    private static final int DETACHED = 2;
    private static final int READ_ONLY = 3;
    private static final int READ_WRITE = 4;
    private static final int NON_DETACHABLE = 5;
    private static final int DETACHABLE = 6;
    private static final int UNUSED = 7;

    private static final int STRINGS = 29;

    public static byte[] addDatafileRecord(int numInSegment, String db, String segment, String path) {
        byte[] record = buildRecord(ADD_DATAFILE, new String[] {db, segment, path});
        Page.writeInt(record, 25, numInSegment);
        return record;
    }

    public static byte[] detachPointRecord(String db, String segment) {
        return buildRecord(DETACH_POINT, new String[] {db, segment});
    }

    public static byte[] detachedRecord(String db, String segment) {
        return buildRecord(DETACHED, new String[] {db, segment});
    }

    public static byte[] readOnlyRecord(String db, String segment) {
        return buildRecord(READ_ONLY, new String[] {db, segment});
    }

    public static byte[] readWriteRecord(String db, String segment) {
        return buildRecord(READ_WRITE, new String[] {db, segment});
    }

    public static byte[] nonDetachableRecord(String db, String segment) {
        return buildRecord(NON_DETACHABLE, new String[] {db, segment});
    }

    public static byte[] detachableRecord(String db, String segment) {
        return buildRecord(DETACHABLE, new String[] {db, segment});
    }

    public static byte[] unusedRecord(String db, String segment) {
        return buildRecord(UNUSED, new String[] {db, segment});
    }

    private static byte[] buildRecord(int kind, String[] strings) {
        byte[] record = new byte[STRINGS + Page.stringsEncodedLength(strings)];
        setRecordType(record, 69);
        Page.writeByte(record, 24, kind);
        Page.writeStrings(record, STRINGS, strings);
        return record;
    }

    @Override
    public int getType() {
        return 69;
    }

    /**
     * Applies the change again to the segment it names. A segment that the bootstrap no longer
     * lists is skipped.
     */
    @Override
    public void redo(Session session, byte[] record, long lsn, long pageid) {
        Database database = session.getServer().getDatabase(Page.readStringAt(record, STRINGS, record.length, 0));
        Segment2 segment = database == null ? null : database.getSegment(Page.readStringAt(record, STRINGS, record.length, 1));
        if (segment == null) {
            return;
        }
        switch (Page.readUnsignedByte(record, 24)) {
        case ADD_DATAFILE:
            segment.redoAddDatafile(Page.readStringAt(record, STRINGS, record.length, 2), Page.readInt(record, 25));
            break;
        case DETACH_POINT:
            segment.setState(SegmentState.DETACH_POINT, true);
            break;
        case DETACHED:
            segment.setState(SegmentState.DETACHED, true);
            break;
        case READ_ONLY:
            segment.setState(SegmentState.READ_ONLY, true);
            break;
        case READ_WRITE:
            segment.setState(SegmentState.READ_WRITE, true);
            break;
        case NON_DETACHABLE:
            segment.setUsage(SegmentUsage.NON_DETACHABLE, true);
            break;
        case DETACHABLE:
            segment.setUsage(SegmentUsage.DETACHABLE, true);
            break;
        default:
            segment.setUsage(SegmentUsage.UNUSED, true);
        }
    }
}
