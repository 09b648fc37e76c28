/*
 * Writes and replays a fixed 38-byte redo record of type 8 that stores a super id and an alloc id
 * for a page. Its previous LSN is the session's last LSN.
 */
package xDB.core;

public final class SuperPageAllocLog extends PageRedoOperation {

    public static long createAllocRecord(Session session, long pageid,
            long superId, long allocId) {

        byte[] record = session.allocateRecord(38);
        setRecordType(record, 8);
        setPrevLSN(record, session.getLastLSN());
        setPageId(record, pageid);

        // The offsets 24 and 31 used here must match the ones redo reads back.
        Page.writeLong6(record,
                24, superId);
        Page.writeLong6(record,
                31, allocId);

        return session.writeRecord(record,
                38);
    }

    @Override
    public int getType() {
        return 8;
    }

    @Override
    public void redo(Session session, byte[] record,
            long lsn, long pageid) {
        long superId = Page.readLong6(record,
                24);
        long allocId = Page.readLong6(record,
                31);
        LogWriter.redoSuperPageAlloc(session, lsn, pageid, superId, allocId);
    }

}
