package xDB.core;

/**
 * Log record of a page pushed onto the allocation page stack of an extent segment: the page id is
 * the pushed page, the next page on the stack is a 7-byte id at 24. A push either gives a page back
 * on undo or ends a nested change, so it carries the previous LSN it is given and has no undo.
 */
public final class AllocationPushLog extends LogRecord {

    public static long log(Session session, long page, long next, long prevLSN) {
        byte[] record = session.allocateRecord(31);
        // Type 60 must match getType.
        setRecordType(record, 60);
        setPrevLSN(record, prevLSN);
        setPageId(record, page);
        Page.writeLong6(record, 24, next);
        return session.writeRecord(record, 31);
    }

    @Override
    public int getType() {
        return 60;
    }

    @Override
    public void applyRecord(Session session, ExtentSegment segment, byte[] record, long lsn, long pageid) {
        long next = Page.readLong6(record, 24);
        segment.redoPushAllocationPage(lsn, pageid, next);
    }
}
