/*
 * Writes and parses a log record holding three strings: the plugin factory class name, the plugin
 * name and the index name. Each string follows a 17-byte header, stored as a compact size and then
 * its UTF-8 bytes. computeLength gives the buffer size that writeRecord fills. readRecord decodes
 * the same layout and hands the strings to the subclass's applyRecord.
 */
package xDB.core;

public abstract class PluginCreateRecord extends PluginRecordBase {

  public static int computeLength(String pluginFactoryClassname, String pluginName, String indexName) {
    int factoryLen = Page.utf8Length(pluginFactoryClassname);
    int pluginNameLen = Page.utf8Length(pluginName);
    int indexNameLen = Page.utf8Length(indexName);
    // For example, three ASCII names of 10, 5 and 4 characters need 17 + (c(10)+10) + (c(5)+5) +
    // (c(4)+4) bytes, where c is the compact-size byte count.
    return
      17 +
      CompactSize.computeCompactSize(factoryLen) + factoryLen +
      CompactSize.computeCompactSize(pluginNameLen) + pluginNameLen +
      CompactSize.computeCompactSize(indexNameLen) + indexNameLen;
  }

  public static void writeRecord(byte[] record, Session session, String pluginFactoryClassname, String pluginName, String indexName) {
    writeHeader(record, session.getLsn());
    int factoryLen = Page.utf8Length(pluginFactoryClassname);
    int pluginNameLen = Page.utf8Length(pluginName);
    int indexNameLen = Page.utf8Length(indexName);
    // Fields start at offset 17, past the header written just above. writeRecord and readRecord
    // must keep the three strings in the same order.
    int k = 17;
    CompactSize.writeCompactSize(record, k, factoryLen);
    // The offset moves past the compact size by its encoded width, then past the string by its
    // UTF-8 byte length, not its character count.
    k += CompactSize.computeCompactSize(factoryLen);
    Page.writeString(record, k, pluginFactoryClassname);
    k += factoryLen;
    CompactSize.writeCompactSize(record, k, pluginNameLen);
    k += CompactSize.computeCompactSize(pluginNameLen);
    Page.writeString(record, k, pluginName);
    k += pluginNameLen;
    CompactSize.writeCompactSize(record, k, indexNameLen);
    k += CompactSize.computeCompactSize(indexNameLen);
    Page.writeString(record, k, indexName);
  }

  @Override
  public final void redo(Session session, byte[] record, long prevLSN) {
    // do nothing
  }

  @Override
  public boolean readRecord(Session session, byte[] record, long lsn) {   
    int k = 17;
    int factoryLen = CompactSize.readCompactSize(record, k);
    k += CompactSize.computeCompactSize(factoryLen);
    String pluginFactoryClassname = Page.readString(record, k, k + factoryLen);
    k += factoryLen;
    int pluginNameLen = CompactSize.readCompactSize(record, k);
    k += CompactSize.computeCompactSize(pluginNameLen);
    String pluginName = Page.readString(record, k, k + pluginNameLen);
    k += pluginNameLen;
    int indexNameLen = CompactSize.readCompactSize(record, k);
    k += CompactSize.computeCompactSize(indexNameLen);
    String indexName = Page.readString(record, k, k + indexNameLen);
    // k now points just past the index name and is passed to applyRecord as the offset of any data
    // that follows.
    k += indexNameLen;

    applyRecord(session, record, k, lsn, pluginFactoryClassname, pluginName, indexName);
    return false;
  }

  public abstract void applyRecord(Session session, byte[] record, int offset, long lsn,
      String pluginFactoryClassname, String pluginName, String indexName);

}
