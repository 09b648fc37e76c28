package xDB.core;

import java.io.IOException;

/**
 * Nametables that use paging are represented by PagedNameTables.
 * This means that lookups must be done by accessing the underlying MetadataRecord.
 */
public class PagedNameTable extends ValueRecord
	{

	//
	// constructors
	//
	public PagedNameTable(Page page, int slot)
		{
		super(page, slot);
		}


	/**
	 * The session maps the owner's segment to two nodes. The first is the header, which becomes
	 * the record value. The second is the segment node, which keys the cache.
	 */
	public static PagedNameTable create(Context owner)
		{

		Session2 catalog = owner.getSession();
		Segment segment = owner.getSegment();
		long[] segNodes = catalog.getSegmentNodes(segment);
		long header = segNodes[0];
		long segmentNode = segNodes[1];
		return PagedNameTable.create(owner, false, header, segmentNode);
		}


	/**
	 * Gets the owner of this name table.
	 */
	@Override
	public Context getOwner2()
		{
		return getOwner();
		}


	/**
	 * Gets the underlying metadata record
	 */
	private MetadataRecord getDelegate()
		{
		// The record value, set to the segment's header node in readFrom, selects the metadata
		// record that holds the names.
		return getSession().getMetadataRecord(getValue());
		}


	/**
	 * Gets the namebase cache
	 */
	private NameCodeMap getCache()
		{
		NamebaseCache namebaseCache = getSession().getCacheManager().getNamebaseCache();
		// The cache is keyed by the second value, so tables sharing a segment node share cached
		// name-code pairs.
		return namebaseCache.getNameCodeMap(getSecondValue());
		}


	/**
	 * Lookup a name. Any lookups are cached.
	 *
     * @param name the name to look up
     * @return the namecode for name
	 */
	@Override
	public int lookupCode(String name, boolean assignWhenMissing)
		{
		if (name == null) return -1;
		// look up in nametable cache
		NameCodeMap cachedNamebase = getCache();
		// A cache result of -2 means a miss. Any other cached value, including -1, is returned
		// without asking the metadata record.
		int code = cachedNamebase.getCode(name);
		if (code != -2)
			{
			return code;
			}
		// look up in namebase
		code = getDelegate().lookupCode(name, assignWhenMissing);
		// A -2 from the metadata record is never cached, so the same name goes back to the record
		// on every lookup.
		if (code != -2)
			{
			// put name into cache
			cachedNamebase.put(name, code);
			}
		return code;
		}


	/**
     * Get name belonging to namecode.
     *
     * @param code the namecode
     * @return the name belonging to namecode
	 */
	@Override
	public String get(int code)
		{
		if (code == -1) return null;
		// look up in nametable cache
		NameCodeMap cachedNamebase = getCache();
		String name2 = cachedNamebase.getName(code);
		if (name2 != null)
			{
			return name2;
			}
		name2 = getDelegate().get(code);
		// put name into cache
		cachedNamebase.put(name2, code);
		return name2;
		}


	/**
	 * Removes all names from the name table.
	 */
	@Override
	public void clear()
		{
		// The write is prepared before the metadata record is cleared, and this record is removed
		// only after its names are gone.
		prepareWrite(1);
		getDelegate().clear();
		remove();
		}


	/**
	 * Gets the number of pages currently used by the name table.
	 *
	 * @return number of pages used by the name table
	 */
	@Override
	public int getPageCount()
		{
		return getDelegate().getPageCount();
		}


	/**
	 * Gets the number of entries (name-code pairs) in the name table
	 *
	 * @return the number of entries in the name table
	 */
	@Override
	public int getNumEntries()
		{
		return getDelegate().getNumEntries();
		}

	/**
	 * Writes the contents of the name table to a serializer.
	 * <p>Format: num_entries [name]*
	 *
     * @param serializer where to write
     * @exception java.io.IOException throw in case of I/O error
	 */
	@Override
	public void writeTo(Serializer serializer) throws IOException
		{
		// Codes are assumed to be dense from 0. With 3 entries the output is 3, then get(0),
		// get(1), get(2), and readFrom depends on this order.
		int capacity = getNumEntries();
		serializer.writeInt(capacity);
		//The names are ordered by namecode, so we can regenerate the namecode simply by their order:
		for (int i = 0; i != capacity; i++)
			{
			String name = get(i);
			serializer.writeString(name);
			}
		}
	/**
	 * Reads computes a new name table from the information read from deserializer
	 *
     * @param deserializer where to read from
     * @exception java.io.IOException throw in case of I/O error
	 */
	@Override
	public void readFrom(Deserializer deserializer) throws IOException
		{
		Session2 catalog = deserializer.getCatalog();
		Segment segment = getSegment();
		long[] segNodes = catalog.getSegmentNodes(segment);
		long header = segNodes[0];
		long segmentNode = segNodes[1];
		// Both values are repointed at the catalog's segment nodes before any name is added, so
		// addName writes to and caches in that namebase.
		setValue(header);
		setSecondValue(segmentNode);
		int capacity = deserializer.readInt();
		for (int i = 0; i != capacity; i++)
			{
			String name = deserializer.readString();
			int code = addName(name);
			// check whether newly assigned namecodes follow the stored order
			assert (code == i);
			}
		}

	}
