/*
 * Logs and replays the setting of a next-page value for a head page. writeSetNext stores the head
 * as the record's page id and the next page at offset 24 of a 31-byte type-37 record.
 */
package xDB.core;

/**
 * SET_NEXT log record.
 */
public final class SetNextPageRecord
    extends TreeSegmentLogRecord
{
    public static long writeSetNext(Session session, long head, long next)
    {
        byte[] buf = session.allocateLogRecord(31);
        setType(buf, 37);
        setTransactionId(buf, session.getTransactionId());
        setPageId(buf, head);
        Page.writeLong6(buf, 24, next);
        return session.writeLogRecord(buf, 31);
    }

    @Override
    public int getType()
    {
        return 37;
    }

    @Override
    public void applyTreeRecord(
        Session session,
        ExtentSegment segment,
        byte[] buf,
        long pageid,
        long prevLSN)
    {
        // Applying this record frees the allocation page named by the record's page id, passing
        // the previous LSN.
        segment.freeAllocationPage(session, pageid, prevLSN);
    }

    @Override
    public void redoSetNext(Session session, ExtentSegment segment, byte[] buf, long lsn, long pageid)
    {
        // Reads the next page from offset 24, where writeSetNext stored it.
        long next = Page.readLong6(buf, 24);
        segment.redoAllocationHead(lsn, next);
    }
}
