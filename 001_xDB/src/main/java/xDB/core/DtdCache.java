package xDB.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache with one slot per session used for storing generated DTD's.
 */
// two possible values in the hashmap: null, which means that a new DTD is not yet generated, but also not yet cached.
// and a string, which is the up to date DTD for that document.
public final class DtdCache extends WeakCache<HashMap<SchemaDocument, String>> {
	private static final DtdCache INSTANCE = new DtdCache();
	private DtdCache() {
	}
	/**
	 * Retrieve DTD for the given schema document from the cache.
	 */
	public static String getDtd(SchemaDocument doc) {
		final Session2 session = doc.getSession();
		HashMap<SchemaDocument, String> map = INSTANCE.get(session);
		// A key mapped to null is a pending entry. The DTD is built now and cached for later
		// calls.
		if(map != null && map.containsKey(doc)) {
			String dtd = map.get(doc);
			if(dtd == null) {
				dtd = doc.buildDtdText();
				map.put(doc, dtd);
			}
			return dtd;
		}
		else {
			// When nothing is cached, the stored DTD is used as is. If none is stored, the entry
			// is marked pending, so the recursive call takes the branch above and ends.
			String dtd = doc.getStoredDtd();
			if(dtd == null) {
				markPending(doc);
				return getDtd(doc);
			}
			else {
				return dtd;
			}
		}
	}
	/**
	 * Initialize the cache entry for the <code>doc</code>, so the DTD will be generated
	 * when calling getDtd.
	 */
	public static void markPending(SchemaDocument doc) {
		final Session2 session = doc.getSession();
		HashMap<SchemaDocument, String> map = INSTANCE.get(session);
		if(map == null) {
			map = new HashMap<SchemaDocument, String>();
			INSTANCE.put(session, map);
		}
		map.put(doc, null);
	}
	/**
	 * Remove this schemaDocument from the cache.
	 */
	public static void forget(SchemaDocument doc) {
		final Session2 session = doc.getSession();
		HashMap<SchemaDocument, String> map = INSTANCE.get(session);
		if(map != null) {
			map.remove(doc);
		}
	}
	@Override
	public void flush(Session2 session, boolean downgradeLocks) {
		// Pending DTDs are written before the session's map is dropped. prepare writes them but
		// keeps the map.
		writeBackDtds(session);
		clear(session);
	}
	@Override
	public void prepare(Session2 session) {
		writeBackDtds(session);
	}
	private void writeBackDtds(
		Session2 session)
	{
		// Read-only sessions write nothing. Only documents that are DTDs are stored, and pending
		// entries are built first.
		if(session.getReadOnlyMode()) return;
		final HashMap<SchemaDocument, String> map = get(session);
		if(map == null) return;
		for(Map.Entry<SchemaDocument, String> entry : map.entrySet()) {
			SchemaDocument doc = entry.getKey();
			if(!doc.isDtd()) continue;
			String dtd = entry.getValue();
			if(dtd == null) dtd = doc.buildDtdText();
			doc.storeDtd(dtd);
		}
	}
}
