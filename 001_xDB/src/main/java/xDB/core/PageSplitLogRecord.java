/*
 * Writes and replays a type-50 log record for a page split. logPageSplit packs the right page id,
 * the old root page id, the root page type and a size flag into a 33-byte record. undo reads the
 * same offsets back to restore the earlier tree root.
 */
package xDB.core;

/**
 * A log record stored when a page has split.
 */
public final class PageSplitLogRecord extends LogRecordHandler
{
	public static long logPageSplit(Session tx, long rightPageId, long oldRootPageId, int rootPageType, boolean hasSize, long lsn)
	{
		byte[] x = tx.allocateRecord(33);
		writeType(x, 50);
		writePrevLSN(x, lsn);
		writePageId(x, rightPageId);
		// The offsets 24, 31 and 32 must match the reads in undo.
		Page.writeLong6(x, 24, oldRootPageId);
		Page.writeByte(x, 31, rootPageType);
		Page.writeByte(x, 32, hasSize ? 1 : 0);
		return tx.writeRecord(x, 33);
	}

	@Override
	public int getType()
	{
		return 50;
	}

	@Override
	public void redo(Session tx, byte[] record, long pageLSN)
	{
	}

	@Override
	public void undo(Session tx, ExtentSegment allocator, byte[] record, long newPageLSN, long logPageId)
	{
		long oldRootPageId = Page.readLong6(record, 24);
		int rootPageType = Page.readUnsignedByte(record, 31);
		boolean hasSize = (Page.readUnsignedByte(record, 32) != 0);
		allocator.redoNewTreeRoot(newPageLSN, logPageId, oldRootPageId, rootPageType, hasSize);
	}
	
}
