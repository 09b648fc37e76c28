package xDB.core;

/**
 * Log record for "page allocation" log records for transactions.
 * 
 * layout: prevLsn - pageId - allocId - allocOffset - pageLsn
 */
final public class PageAllocLogRecord extends AbstractPageRedo {

    /** Build an allocation log record. */
    public static long buildRecord(
        Session ta,
        long pageId,
        long allocId,
        int allocOffset,
        long pageLsn,
        long prevLsn) {
        
        // The record is 41 bytes: the 6-byte allocId goes at offset 24, the 2-byte allocOffset at
        // 31 and the 8-byte page lsn at 33, ending at byte 41.
        byte[] ba = ta.allocateLogRecord(41);
        writeRecordType(ba, 11);
        writePrevLsn(ba,prevLsn);
        setPageId(ba,pageId);
        Page.writeLong6(ba, 24, allocId);
        Page.writeShort(ba, 31, allocOffset);
        Page.writeLong(ba, 33, pageLsn);
        return ta.writeLogRecord(ba, 41);
    }

    @Override
    public int getType() {
        return 11;
    }

    /** Redo this log record on the segment of its page. */
    @Override
    public void redo(Session s, byte[] ba, long prevLsn) {
        long pageId = getPageId(ba);
        SegmentFile sf = s.getDataFileManager().getDataFile(pageId);
        // Records whose page has no data file in the manager are skipped and nothing is redone.
        if (sf != null) {
            long allocId = Page.readLong6(ba, 24);
            // Read unsigned so an offset up to 65535 comes back non-negative.
            int allocOffset = Page.readUnsignedShort(ba, 31);
            sf.getSegment().redoAllocation(s, allocId, allocOffset, prevLsn);
        }
    }

    /**
     * Hands the allocation stored in the record to the log writer.
     * 
     * @param ta the transaction
     * @param ba the log record
     * @param lsn the lsn for this record
     * @param pageId the page id
     */
    @Override
    public void redo(Session ta, byte[] ba, long lsn, long pageId) {
        long allocId = Page.readLong6(ba, 24);
        int allocOffset = Page.readUnsignedShort(ba, 31);
        long pageLsn = Page.readLong(ba, 33);
        LogWriter.writeRecord(ta, lsn, pageId, allocId, allocOffset, pageLsn);
    }
    
}
