/*
 * Shared, non-overridable undo for page records. It evicts the page from the cache and then, if a
 * segment file holds the page, sets the page's allocator state to 1 at prevLSN.
 */
package xDB.core;

public abstract class PageRedoOperation extends AbstractPageRedo {

   @Override
   public final void undo(Session session, byte[] record, long prevLSN) {
      Server server = session.getServer();
      long pageid = getPageId(record);
      SegmentFile datafile = server.getSegmentFile(pageid);
      server.getPageCache().evict(pageid);
      if(datafile != null) {
         datafile.getPageAllocator().updatePageState(session, pageid, 1, prevLSN);
      }

   }
}
