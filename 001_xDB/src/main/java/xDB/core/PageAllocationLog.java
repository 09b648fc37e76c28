/*
 * Writes and replays the log record for a page allocation. logPageAllocation fills a 25-byte
 * record of type 14, the same value getType reports, links it to the session's last LSN and
 * appends it. redo allocates the page again through its segment file, and undo does nothing.
 */
package xDB.core;

public final class PageAllocationLog extends AbstractPageRedo {

   public static long logPageAllocation(Session session, long pageid) {
      byte[] record = session.allocateRecord(25);
      setRecordType(record, 14);
      setPrevLsn(record, session.getLastLsn());
      setPageId(record, pageid);
      return session.appendLog(record, 25);
   }

   @Override
   public int getType() {
      return 14;
   }

   @Override
   public void undo(Session session, byte[] record, long prevLSN) {}

   @Override
   public void redo(Session session, byte[] record, long lsn, long pageid) {
      SegmentFile datafile = session.getServer().getSegmentFile(pageid);
      datafile.getPageAllocator().allocatePage(session, pageid, lsn);
   }
}
