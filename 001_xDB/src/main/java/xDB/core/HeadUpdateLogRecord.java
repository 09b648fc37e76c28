/*
 * Writes and replays type-45 log records that set a new queue head for a page: logHeadUpdate
 * writes the header, LSN, page id and the head, and applyRecord redoes the link on the extent
 * segment.
 */
package xDB.core;

final public class HeadUpdateLogRecord extends LogRecord
{
    /**
     * update the head of a queue.
     */
    public static long logHeadUpdate( Session session, long pageid, long newHead, long lsn )
    {
        byte[] log = session.newRecord( 31 );
        writeHeader( log, 45 );
        writeLsn( log, lsn );
        writePageId( log, pageid );

        // The head is stored in six bytes at offset 24, the same offset applyRecord reads it back
        // from.
        Page.writeLong6( log, 24, newHead );

        return session.writeRecord( log, 31 );
    }

    @Override
    public int getType()
    {
        return 45;
    }

    @Override
    public void applyRecord( Session session, ExtentSegment segment, byte[] record, long lsn, long pageid )
    {
        long newHead = Page.readLong6( record, 24 );
        segment.redoLinkQueueHead( lsn, pageid, newHead );
    }

}
