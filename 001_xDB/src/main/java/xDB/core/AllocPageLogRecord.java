/*
 * Writes and replays the log record for a page allocation. logAllocPage fills a 41-byte record of
 * type 9 with the common header fields and then the allocation fields. redo reads the allocation
 * fields back from the same offsets and passes them to LogWriter.redoAllocation.
 */
package xDB.core;

public final class AllocPageLogRecord extends LogRecord
{
    // record layout: allocation id at 24, allocation offset at 31, page LSN at 33
    public static long logAllocPage(Session
        session, long pageid, long
        allocId, int allocOffset, long
        pagelsn, long prevLSN)
    {
        // The offsets used below must stay identical to those redo reads. The same length 41 is
        // passed again to writeLogRecord.
        byte[] data = session.allocateLogRecord(41);
        writeType(data, 9);
        writePrevLSN(data, prevLSN);
        writePageId(data, pageid);

        Page.writeId(data, 24, allocId);
        Page.writeShort(data, 31, allocOffset);
        Page.writeLong(data, 33, pagelsn);

        return session.writeLogRecord(data, 41);
    }

    @Override
    public int getType()
    {
        // Must equal the type value logAllocPage writes with writeType, so the writer and reader
        // of this record agree.
        return 9;
    }

    @Override
    public void redo(Session
        session, byte[] data, long
        lsn, long pageid)
    {
        long allocId = Page.readId(data, 24);
        int allocOffset = Page.readShort(data, 31);
        long pagelsn = Page.readLong(data, 33);

        LogWriter.redoAllocation(session, lsn, pageid, allocId, allocOffset, pagelsn );
    }
}
