/*
 * Creates and replays log records of type 27 that hold one page's back and forward links, a key
 * number and the root page. Redo reads them back and applies them through PageLinks with the
 * record's LSN; undo does nothing.
 */
package xDB.core;

/**
 * Log record for the back and forward links of a page.
 */
public final class PageLinkLogRecord extends LogRecord2
{
    public static long createLinkRecord(Session session,
            long rootpage,
            long ancestor,
            int keynum,
            long back,
            long forw,
            long prevLSN)    
    {
        byte [] record = session.allocateLogRecord(55);
        writeType(record, 27);
        writePrevLSN(record, prevLSN);
        
        writeAncestor(record, ancestor);
        writeRootPage(record, rootpage);
        // Offsets shared with redo: key number at 39 (two bytes), back at 41 and forward at 48
        // (six bytes each).
        Page.writeShort(record, 39, keynum);
        Page.writeLong6(record, 41, back);
        Page.writeLong6(record, 48, forw);
        return session.writeLogRecord(record, 55);
    }

    @Override
    public int getType()
    {
        return 27;
    }

    @Override
    public void undo(Session session, byte[] record, long undoLSN)
    {
    }

    @Override
    public void redo(Session session, byte[] record, long lsn, long pageid)
    {
        long rootpage = readRootPage(record);
        int keynum = Page.readUnsignedShort(record, 39);
        long back = Page.readLong6(record, 41);
        long forw = Page.readLong6(record, 48);
        new PageLinks(session, rootpage).setLinks(pageid, keynum, back, forw, lsn);
    }

}
