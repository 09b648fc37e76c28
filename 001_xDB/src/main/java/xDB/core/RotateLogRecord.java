/*
 * Writes and replays a log record of type 34 that describes a rotate among entry pages under a
 * root page. writeRotateRecord packs the grandparent page, parent and child page ids, their
 * offsets, three codes and color values into a 68-byte record. redo reads them back from the same
 * offsets and hands them, with the record's LSN, to EntryPage.redoRotate.
 */
package xDB.core;

/** ROTATE log record. */
public final class RotateLogRecord
    extends AbstractRootPageRedo
{
    public static long writeRotateRecord(
        Session session,
        long rootpage,
        long gpPage,
        int gpOffsetChild,
        long parentPage,
        int parentOffsetMiddle,
        long childPage,
        int childOffsetParent,
        int parentCode,
        int childCode,
        int middleCode,
        int parentOffsetColor,
        int oldParentColor,
        int childOffsetColor)
    {
        // The buffer length here and in the writeLogRecord call must agree, and the last field
        // must fit within it.
        byte[] record = session.allocateLogRecord(68);
        setType(record, 34);
        setTransactionId(record, session.getTransactionId());
        // The grandparent page is stored as the record's page id, so redo receives it as pageid
        // rather than reading it from the body.
        setPageId(record, gpPage);
        setRootPage(record, rootpage);
        Page.writeShort(record, 31, gpOffsetChild);
        Page.writeLong6(record, 33, parentPage);
        Page.writeShort(record, 40, parentOffsetMiddle);
        Page.writeLong6(record, 42, childPage);
        Page.writeShort(record, 49, childOffsetParent);
        Page.writeInt(record, 51, parentCode);
        Page.writeInt(record, 55, childCode);
        Page.writeInt(record, 59, middleCode);
        Page.writeShort(record, 63, parentOffsetColor);
        // The old parent color is stored in a single byte and read back unsigned, so only values 0
        // to 255 round-trip.
        Page.writeByte(record, 65, oldParentColor);
        Page.writeShort(record, 66, childOffsetColor);
        return session.writeLogRecord(record, 68);
    }

    @Override
    public int getType()
    {
        // Must equal the type written by setType in writeRotateRecord, so that the record is
        // matched with this redo.
        return 34;
    }

    @Override
    public void redo(Session session, byte[] buf, long lsn, long pageid)
    {
        // figure out the node parameters from the log record
        long rootpage = getRootPage(buf);
        // Offsets are read unsigned, so a value such as 40000 written as a short comes back as
        // 40000, not as a negative number. Every offset here must match the one used in
        // writeRotateRecord.
        int gpOffsetChild = Page.readUnsignedShort(buf, 31);
        long parentPage = Page.readLong6(buf, 33);
        int parentOffsetMiddle = Page.readUnsignedShort(buf, 40);
        long childPage = Page.readLong6(buf, 42);
        int childOffsetParent = Page.readUnsignedShort(buf, 49);

        int parentCode = Page.readInt(buf, 51);
        int childCode = Page.readInt(buf, 55);
        int middleCode = Page.readInt(buf, 59);

        int parentOffsetColor = Page.readUnsignedShort(buf, 63);
        int oldParentColor = Page.readUnsignedByte(buf, 65);
        int childOffsetColor = Page.readUnsignedShort(buf, 66);

        // The entry page is opened for the root page recorded in the log, independent of the page
        // being redone.
        EntryPage ep = new EntryPage(session, rootpage);
        ep.redoRotate(pageid, gpOffsetChild,
                parentPage, parentOffsetMiddle,
                childPage, childOffsetParent,
                parentCode, childCode, middleCode,
                parentOffsetColor, oldParentColor, childOffsetColor,
                lsn);
    }
}
