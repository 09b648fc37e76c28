/*
 * Replays a log record against a tree segment: it finds the data file for the record's page, skips
 * the record if there is none, fails with error 2 if that file's segment is not an ExtentSegment,
 * and otherwise passes the record to applyTreeRecord.
 */
package xDB.core;

import com.minetra.error.MinetraException;

public abstract class TreeSegmentLogRecord extends LogRecordHandler {

	@Override
	public final void applyLogRecord(Session session, byte[] record, long prevLSN) {		
		
		Server server = session.getServer();
		// read page identifier from record
		long pageid = readPageId(record);
		SegmentFile datafile = server.getDataFile(pageid);
		// the segment file may no longer be present in the server
		if(datafile !=null) {
			Segment2 segment = datafile.getSegment();
			if(!(segment instanceof ExtentSegment)) {
				throw new MinetraException(2, 
						"Log record for tree segment does not point to tree segment");
			}
			applyTreeRecord(session, (ExtentSegment)segment, record, pageid, prevLSN);
		}
	}

	/**
	 * Called only after the type check, with the page id already read from the record.
	 */
	public abstract void applyTreeRecord(Session session, ExtentSegment segment, byte[] record, long pageid, long prevLSN);
	
}
