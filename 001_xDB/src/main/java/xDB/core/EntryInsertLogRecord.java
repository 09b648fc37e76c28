/*
 * Writes and replays log records for inserting a key into an entry page. createRecord packs the
 * code, parent page, parent offset and key at fixed offsets, and redo reads them back from the
 * same offsets and re-applies the insert through EntryPage.redoInsert, so both methods must change
 * together.
 */
package xDB.core;

public final class EntryInsertLogRecord extends AbstractRootPageRedo {
  public static long createRecord(Session session, long entryPageId, long rootpage, int code, byte[] key, long parentPageId, int parentOffset) {
    // Forty-six bytes come before the key, so a 10-byte key gives a 56-byte record.
    int size = 46 + key.length;
    byte[] record = session.allocateRecord(size);
    // record type code of an entry insert
    setRecordType(record, 30);
    setTransactionId(record, session.getTransactionId());
    setPageId(record, entryPageId);
    setRootPage(record, rootpage);
    Page.writeInt(record, 31, code);
    Page.writeLong6(record, 35, parentPageId);
    Page.writeShort(record, 42, parentOffset);
    // Redo reads the key length back as unsigned, covering lengths 0 to 65535.
    Page.writeShort(record, 44, key.length);
    System.arraycopy(key, 0, record, 46, key.length);

    return session.appendRecord(record, size);
  }

  @Override
  public int getType() {
    return 30;
  }

  @Override
  public void redo(Session session, byte[] record, long lsn, long pageid) {
    long rootpage = getRootPage(record);
    int code = Page.readInt(record, 31);
    long parentPageId = Page.readLong6(record, 35);
    int parentOffset = Page.readUnsignedShort(record, 42);
    int keylen = Page.readUnsignedShort(record, 44);
    byte[] key = new byte[keylen];
    System.arraycopy(record, 46, key, 0, keylen);

    EntryPage ep = new EntryPage(session, rootpage);
    ep.redoInsert(pageid, code, key, parentPageId, parentOffset, lsn);
  }

}
