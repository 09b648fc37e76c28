package xDB.core;

/**
 * <code>RecordWriter</code> writes records at given locations.
 */
public interface RecordWriter {

    /**
     * Writes a record at the given location.
     *
     * @param recordHeader the record header
     * @param location the location of the record to write
     * @param oid an <code>int</code> value
     * @param newLocation the new location
     * @param logEvents a flag passed along with the write
     */
    public void writeRecordFlagged(Object recordHeader, long location,
                                   int oid, int newLocation,
                                   boolean logEvents);

    /**
     * Writes a record at the given location.
     *
     * @param recordHeader the record header
     * @param location the location of the record to write
     * @param oid an <code>int</code> value
     * @param newLocation the new location
     */
    public void writeRecord(Object recordHeader, long location,
                            int oid, int newLocation);

}
