/*
 * Implements a paged B-tree whose root page and depth are held by subclasses, which also handle
 * leaf contents. Insert and remove descend from the root with findChildIndex and getChildPage. A
 * split returns a SplitInfo that each parent adds through insertSplitInfo, and growRoot adds a
 * level when a split reaches the root. A child that empties is released and removeChild drops its
 * pointer, which can go up as far as deleteRoot. Pages keep a count at offset 27 and an array of
 * 2-byte offsets growing down from the page end, and leaves chain through 6-byte page numbers at
 * 29 and 36.
 */
package xDB.core;

import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.error.MinetraException;

import java.util.List;

public abstract class BtreeIndex extends IntCodec implements IndexStore
{
	public BtreeIndex(Page page, int slot)
	{
		super(page, slot);
	}

	public abstract int getDepth();
	public abstract void setDepth(int depth);

	public abstract long getRootPage();
	public abstract void setRootPage(long pageNumber);

	public abstract void ensureOpen();

	/**
	 * Null keys are ignored, and an empty index first gets a leaf root. A split that reaches the
	 * root becomes a new root through growRoot; the insert then runs again from that root only
	 * while needsRetry returns true.
	 */
	@Override
	public final void insert(Object key, long value, int textLength, int position, boolean unique)
	{
		if(key == null)
			return;
		ensureOpen();
		final SearchKey searchKey = makeSearchKey(key, value, position, textLength, true);

		if(getDepth() == 0)
			createEmptyRoot();
		for(;;)
		{
			final Page root = getSession().getPage(getRootPage());
			final SplitInfo splitInfo = insertRecursive(root, getDepth(), searchKey, unique);
			if(splitInfo == null)
				break;
			growRoot(splitInfo);
			if (!needsRetry())
				break;
		}
	}

	/**
	 * Always throws error 1822, with describeKey's text for key[off, off+len) as the message.
	 */
	public final void rejectKey(byte[] key, int off, int len)
	{
		throw new MinetraException(1822, describeKey(key,off,len));
	}

	public abstract boolean needsRetry();
	public abstract SearchKey makeSearchKey(Object key, long value, int position, int textLength, boolean unique);

	/**
	 * Makes an empty leaf with no neighbours and a free-space start of 43 the root at depth 1; any
	 * previous root page number is overwritten, not freed.
	 */
	public final void createEmptyRoot()
	{
		final Session2 session = getSession();
		final Page rootPage = session.allocatePage(getId(), 5); // leaf page
		final byte[] data = rootPage.getWritableData();
		Page.writeShort(data, 27, 0); // numberofchildren
		Page.writeLong6(data, 29, 0); // previousleaf
		Page.writeLong6(data, 36, 0); // nextleaf
		Page.writeShort(data, data.length-2, 43); // freeoffset
		setRootPage(rootPage.getPageId());
		setDepth(1);
	}

	/**
	 * Level counts down to 1, where the subclass leaf code inserts. An inner page adds its child's
	 * separator and passes its own SplitInfo up if it overflowed. If the separator fit and
	 * needsRetry is true, the loop descends again and re-chooses the child, since the new
	 * separator may now route the key elsewhere.
	 */
	private SplitInfo insertRecursive(Page page, int level, SearchKey key, boolean unique)
	{
		if(level == 1)
		{
			return insertIntoLeaf(page, key, unique);
		}
		for(;;)
		{
			final int index = findChildIndex(page, key.key, 0);
			final long pageNumber = getChildPage(page.getData(), index);

			final Page child = getSession().getPage(pageNumber);
			final SplitInfo childSplitInfo = insertRecursive(child, level - 1, key, unique);
			if(childSplitInfo == null)
				return null;

			final SplitInfo splitInfo = insertSplitInfo(page, index, childSplitInfo);
			if(splitInfo != null)
				return splitInfo;

			if(!needsRetry())
				return null;
		}
	}

	public abstract SplitInfo insertIntoLeaf(Page page, SearchKey key, boolean unique);

	/**
	 * Binary search over separators: separator i spans offset[i] to offset[i+1]-7, where offset[i]
	 * is the short at data.length-2*(i+1). A comparison of at least limit goes right, so with
	 * limit 0 an equal key takes the child after the separator and with limit 1 the one before.
	 * Example with three children and a key between k0 and k1: mid 1 sets high to 1, then mid 0
	 * sets low to 1.
	 */
	public static int findChildIndex(Page page, byte[] key, int limit)
	{
		final byte[] data = page.getData();
		final int nchildren = Page.readUnsignedShort(data, 27);
		int low = 0;
		for(int high = nchildren - 1;high > low;)//invariant: children[0,low[ <= value <= children[high,maxkeys]
		{
			final int mid = (high + low) / 2;
			final int offset = Page.readUnsignedShort(data, data.length - 2 * (mid + 1));
			final int end = Page.readUnsignedShort(data, data.length - 2 * (mid + 2)) - 7;
			final int cmp = compareKeys(key, data, offset, end-offset);
			if(cmp >= limit)
				low = mid + 1;
			else
				high = mid;
		}
		return low;
	}

	/**
	 * Links a new empty leaf right after oldPage, fixing oldPage's next pointer and, when there is
	 * one, the old right neighbour's previous pointer.
	 */
	public final Page splitPage(Page oldPage)
	{
		final long next = Page.readLong6(oldPage.getData(), 36);
		final Session2 session = getSession();
		final Page newPage = session.allocatePage(getId(), 5); // leaf page

		final byte[] newData = newPage.getWritableData();
		Page.writeShort(newData, 27, 0); // numberofchildren
		Page.writeLong6(newData, 29, oldPage.getPageId()); // previousleaf
		Page.writeLong6(newData, 36, next); // nextleaf
		Page.writeShort(newData, newData.length-2, 43); // freeoffset

		Page.writeLong6(oldPage.getWritableData(), 36, newPage.getPageId()); // nextleaf

		if(next != 0)
			Page.writeLong6(session.getPage(next).getWritableData(), 29, newPage.getPageId()); // previousleaf

		return newPage;
	}

	/**
	 * Index -1 means after the last child, which is how the bulk builder appends. The new entry
	 * needs length+7 bytes for key and pointer slot plus 2 for its offset; if the gap between the
	 * free-space start, offset[nchildren-1], and the offset array is smaller, splitNode takes
	 * over.
	 */
	public final SplitInfo insertSplitInfo(Page page, int index, SplitInfo splitInfo)
	{
		final byte[] data = page.getWritableData();
		final int nchildren = Page.readUnsignedShort(data, 27);
		if(index < 0)
			index += nchildren;
		//check if splitnode is needed
		final int freeend = data.length - 2 * nchildren;
		final int freespace = Page.readUnsignedShort(data, freeend);
		if(splitInfo.length + 7 + 2 > freeend - freespace)
		{//splitnode!
			return splitNode(data, index, splitInfo);
		}

		// copy the mid part of data
		final int start = Page.readUnsignedShort(data, data.length - 2 * (index + 1));
		final int movelen = splitInfo.length + 7;
		final int end = start + movelen;
		System.arraycopy(data, start, data, end, freespace - start);
		System.arraycopy(splitInfo.key, splitInfo.offset, data, start, splitInfo.length);
		Page.writeLong6(data, end - 7, splitInfo.rightPageNumber);
		// move the offsets
		for(int i = nchildren; i > index; --i)
		{
			Page.writeShort(data, data.length - 2 * (i + 1), movelen + Page.readUnsignedShort(data, data.length - 2 * i));
		}
		Page.writeShort(data, 27, nchildren + 1);
		return null;
	}

	/**
	 * Children 0..index stay, and offset[index] already equals start, so it serves as this page's
	 * new free-space start. Everything after child index moves to a new inner page whose leftmost
	 * child is the incoming right page. The separator goes up unchanged, now pointing to the new
	 * page.
	 */
	private SplitInfo splitNode(byte[] data, int index, SplitInfo splitInfo)
	{
		final int nchildren = Page.readUnsignedShort(data, 27);
		final int freeend = data.length - 2 * nchildren;
		final int freespace = Page.readUnsignedShort(data, freeend);
		final int start = Page.readUnsignedShort(data, data.length - 2 * (index + 1));
		Page.writeShort(data, 27, index + 1);
		//setnumberofchildren
		final Page newpage = getSession().allocatePage(getId(), 6); // inner page
		final byte[] newData = newpage.getWritableData();
		Page.writeShort(newData, 27, nchildren - index);
		Page.writeLong6(newData, 29, splitInfo.rightPageNumber);
		System.arraycopy(data, start, newData, 36, freespace - start);
		copyChildOffsets(data, 1, nchildren, newData, index, 36-start);
		splitInfo.rightPageNumber = newpage.getPageId();
		return splitInfo;
	}

	/**
	 * Dest offset i-1 takes src offset i-1+shift plus movelen, which is negative when entries move
	 * left.
	 */
	public static void copyChildOffsets(byte[] src, int from, int to, byte[] dest, int shift, int movelen)
	{
		for(int i = from;i<=to;i++)
		{
			Page.writeShort(dest, dest.length - 2 * i, Page.readUnsignedShort(src, src.length - 2*(i+shift)) + movelen);
		}
	}

	/**
	 * The old root becomes child 0 at 29, and the right page follows the key at 36. For a 10-byte
	 * key, offset[0] is 36 and offset[1], the free-space start, is 53.
	 */
	public final void growRoot(SplitInfo splitInfo)
	{
		final long oldroot = getRootPage();
		final Session2 session = getSession();
		final Page root = session.allocatePage(getId(), 6); // inner page
		final byte[] data = root.getWritableData();
		Page.writeShort(data, 27, 2); // numberofchildren
		Page.writeLong6(data, 29, oldroot);
		System.arraycopy(splitInfo.key, splitInfo.offset, data, 36, splitInfo.length);
		Page.writeLong6(data, 36 + splitInfo.length, splitInfo.rightPageNumber);
		Page.writeShort(data, data.length - 2, 36);
		Page.writeShort(data, data.length - 4, 36+splitInfo.length+7);

		setRootPage(root.getPageId());
		setDepth(getDepth()+1);
	}

	@Override
	public final void remove(Object key, long value, int textLength, int position)
	{
		ensureOpen();
		if(key == null)
			return;
		final int depth = getDepth();
		if(depth == 0)
			return;

		final SearchKey searchKey = makeSearchKey(key, value, position, textLength, false);
		// A true result means the root itself emptied, so it is freed and the depth reset.
		final boolean removed = removeRecursive(getSession().getPage(getRootPage()), depth, searchKey);

		if(removed)
			deleteRoot();
	}

	/**
	 * True means page should leave its parent. The emptied child is released and its pointer
	 * removed, and removeChild again returns true only for a last child, so emptiness climbs
	 * toward the root. The loop body returns on its first pass.
	 */
	private boolean removeRecursive(Page page, int level, SearchKey key)
	{
		if(level == 1)
			return removeFromLeaf(page, key);

		for(;;)
		{
			final int index = findChildIndex(page, key.key, 0);
			final long pageNumber = getChildPage(page.getData(), index);

			final Page child = getSession().getPage(pageNumber);
			final boolean removed = removeRecursive(child, level - 1, key);
			if(removed)
			{
				getSession().releasePage(child);
				return removeChild(page, index);
			}
			return removed;
		}
	}

	public abstract boolean removeFromLeaf(Page page, SearchKey key);

	/**
	 * Points the two neighbours of a leaf at each other, skipping a neighbour number of 0; the
	 * page's own links stay as they are.
	 */
	public final void unlinkPage(byte[] data)
	{
		final long backward = Page.readLong6(data, 29);
		final long forward = Page.readLong6(data, 36);
		if(backward != 0)
			Page.writeLong6(getSession().getPage(backward).getWritableData(), 36, forward);
		if(forward != 0)
			Page.writeLong6(getSession().getPage(forward).getWritableData(), 29, backward);
	}

	/**
	 * Child 0 has no key before it, so its cut runs from its slot at 29 to child 1's slot, and
	 * child 1 slides into the leftmost place. Other children go together with the separator before
	 * them. Example with offsets 36 and 53: removing child 0 moves 7 bytes from 46 to 29 and sets
	 * offset[0] to 53-17 = 36.
	 */
	public final boolean removeChild(Page page, int index)
	{
		byte[] data = page.getData();
		final int nchildren = Page.readUnsignedShort(data, 27);
		// A sole child is not cut; true tells the caller to drop the whole page.
		if(nchildren == 1)
			return true; //this child is going to be removed
		int start, end;
		if(index == 0)
		{ //this is the leftmost child, which does not have a key
			start = 29;
			// end is determined by the end of the next key
			end = Page.readUnsignedShort(data, data.length - 4) - 7;
		}
		else
		{
			start = Page.readUnsignedShort(data, data.length - 2 * index);
			end = Page.readUnsignedShort(data, data.length - 2 * (index + 1));
		}

		final int freespace = Page.readUnsignedShort(data, data.length - 2*nchildren);
		//don't copy the child too early to get the freespace out of the page
		data = page.getWritableData();
		System.arraycopy(data, end, data, start, freespace - end);
		// move the offsets
		copyChildOffsets(data, index+1, nchildren-1, data, 1, start-end);
		Page.writeShort(data, 27, nchildren - 1);
		return false;
	}

	public final void deleteRoot()
	{
		getSession().freePage(getRootPage());
		setRootPage(0);
		setDepth(0);
	}
	
	/*
	 * Statistics and info
	 */

	@Override
	public final long countEntries()
	{
		// A stored count of -1 means unknown. The entries are then counted with an unbounded
		// ascending cursor, and the result is not stored.
		long n = getNumberOfKeys();
		if (n!=-1)
			return n;
		n=0;

		//must read entries once
		//else initialize or recalculation
		for(Cursor keys = openCursor(null, null, false, false, false, false,  false); keys.hasNext(); keys.next())
		{
			n++;
		}
		return n;
	}

	public final void incrementEntryCount()
	{
		addToEntryCount(1);
	}

	public final void decrementEntryCount()
	{
		addToEntryCount(-1);
	}

	public abstract void addToEntryCount(int delta);

	public abstract void setEntryCount(long count);

	public final void incrementKeyCount()
	{
		addToKeyCount(1);
	}

	public final void decrementKeyCount()
	{
		addToKeyCount(-1);
	}

	public abstract void addToKeyCount(int delta);

	public abstract void setKeyCount(long count);

	@Override
	public final void addReference()
	{
		addToReferenceCount(1);
	}

	@Override
	public final void releaseReference()
	{
		addToReferenceCount(-1);
	}

	public abstract void addToReferenceCount(int delta);

	public abstract void setReferenceCount(long count);


	/*
	 * Query
	 */
	
	@Override
	public final DomNodeBase findEntry(Object key, int lockType)
	{
		if(key == null)
			return null;
		if(getDepth() == 0)
			return null;
		final byte[] searchKey = toKeyBytes(key);
		// Descends with limit 0 and lets the subclass search the leaf it reaches.
		final Page page = findLeaf(searchKey, getDepth(), 0);
		return findEntryInLeaf(page, searchKey);
	}

	public final Page findLeaf(byte[] key, int depth, int limit)
	{
		final long root = getRootPage();
		Page page = getSession().getPage(root);
		for(int i = 1; i < depth; i++)
			page = findChild(page, key, limit);
		return page;
	}

	private Page findChild(Page page, byte[] key, int limit)
	{
		final int index = findChildIndex(page, key, limit);
		final long pageNumber = getChildPage(page.getData(), index);
		return getSession().getPage(pageNumber);
	}

	@Override
	public final Cursor openCursor(Object start, Object end,
		boolean startPrefix, boolean endPrefix, boolean startExclusive, boolean endExclusive, boolean descending)
	{
		// Without a start key the scan begins at the first leaf, or at the last one when
		// descending; otherwise the start key picks the leaf.
		final int depth = getDepth();
		if(depth == 0)
			return new EmptyCursor();
		if(start == null)
			return openCursorFromEnd(end, endPrefix, endExclusive, descending, depth);
		return openRangeCursor(start, end,
			startPrefix, endPrefix, startExclusive, endExclusive, descending, depth);
	}

	private Cursor openCursorFromEnd(Object end, boolean endPrefix, boolean endExclusive, boolean descending, final int depth)
	{
		final Session2 session = getSession();
		Page page = session.getPage(getRootPage());
		for(int i = 1; i < depth; i++)
		{
			final byte[] data = page.getData();
			final int childNum = descending ? Page.readUnsignedShort(data, 27) - 1 : 0;
			final long childPage = getChildPage(data, childNum);
			page = session.getPage(childPage);
		}

		final byte[] endSearchKey = toKeyBytes(end);
		return newCursor(page, descending, endSearchKey, endPrefix, endExclusive);
	}

	public abstract Cursor newCursor(Page page, boolean descending, byte[] searchKey, boolean prefix, boolean exclusive);

	private Cursor openRangeCursor(Object start, Object end,
		boolean startPrefix, boolean endPrefix, boolean startExclusive, boolean endExclusive, boolean descending, final int depth)
	{
		final byte[] searchKey = toKeyBytes(start);
		// Sets where a start key equal to a separator lands. Ascending inclusive and descending
		// exclusive use 1, which picks the leaf before the separator; the other cases use 0, or -1
		// for a prefix start.
		final int limit = startExclusive == descending ? 1 : startPrefix ? -1 : 0;
		final Page page = findLeaf(searchKey, depth, limit);

		final byte[] endSearchKey = end == start ? searchKey : toKeyBytes(end);
		return newRangeCursor(page, descending, limit, searchKey, startPrefix, startExclusive, endSearchKey, endPrefix, endExclusive);
	}

	public abstract Cursor newRangeCursor(Page page, boolean descending, int limit, byte[] searchKey, boolean startPrefix, boolean startExclusive, byte[] endSearchKey, boolean endPrefix, boolean endExclusive);


	public abstract DomNodeBase findEntryInLeaf(Page page, byte[] searchKey);

	/**
	 * Without fixed keys the index itself answers: iterators come from a prefix cursor running
	 * from key to key, and values from findEntry.
	 */
	@Override
	public final Scored collectTerms(FullTextQuery query, List<?> fixedKeys, int ftiIndex)
	{
		final IndexKey lookup;

		if(fixedKeys == null)
			lookup = new IndexKey(){

				@Override
				public Resolvable lookupIterator(String key)
				{
					return new IndexedValueIterator(openCursor(key, key, true, true, false, false, false), getValueType());
				}

				@Override
				public IndexValues lookupValues(String key)
				{
					DomNodeBase values = findEntry(key, 0);
					return new IndexValues(values, getValueType());
				}
			};
		else
			lookup = new FixedKeyLookup(this, fixedKeys, ftiIndex);
		return query.createWeight(lookup);
	}

	@Override
	public final int getNodeCapacity(int pagesize)
	{
		// Example: a 4096-byte page gives (4096-56)/2 = 2020.
		return (pagesize - 27 - 29) / 2;
	}


	@Override
	public final long lock(int lockType, long timeout)
	{
		throw new MinetraException(2, "Should not be called");
	}

	@Override
	public final IndexNode createNode(int keytype)
	{
		return BtreeNode.create(this, keytype);
	}

	@Override
	public final void attach(IndexNode node)
	{
		attachNode((BtreeNode) node);
	}

	public abstract void attachNode(BtreeNode node);

	@Override
	public final long getNextId()
	{
		throw new MinetraException(2, "Can only get next id from concurrent index");
	}

	@Override
	public final long reserveNextId()
	{
		throw new MinetraException(2, "Can only get next id from concurrent index");
	}

	@Override
	public final void setNextId(long id)
	{
		throw new MinetraException(2, "Can only get next id from concurrent index");
	}

	@Override
	public final void clearAll(int options)
	{
		freeAllPages();
	}

	@Override
	public final long getStoragePages()
	{
		// Depth 0 or 1 means 0 pages or the single root leaf.
		final int depth = getDepth();
		if(depth < 2)
			return depth;
		final long root = getRootPage();

		return countPages(root, depth);
	}

	/**
	 * Level-2 pages count their leaves from the child count without reading them, so 3 children
	 * give 4 pages; higher levels add up each subtree.
	 */
	private long countPages(long pageNumber, int level)
	{
		assert(level >= 2);
		final Session2 session = getSession();
		final Page page = session.getPage(pageNumber);
		final byte[] data = page.getData();
		final int nchildren = Page.readUnsignedShort(data, 27);
		if(level == 2)
			return nchildren +1;

		long total = 1;
		for(int i = 0; i < nchildren; i++)
		{
			final long childpage = getChildPage(data, i);
			total += countPages(childpage, level - 1);
		}
		return total;
	}

	@Override
	public final void destroy()
	{
		freeAllPages();
		releaseResources();
	}

	/**
	 * Depth is reset after the tree is released; the root page number keeps its old value.
	 */
	private void freeAllPages()
	{
		ensureOpen();
		final int depth = getDepth();
		if(depth > 0)
		{
			freeTree(getRootPage(), depth);
			setDepth(0);
		}
	}

	/**
	 * Releases children before their parent; leaves are released without reading their contents.
	 */
	private void freeTree(long pageNumber, int level)
	{
		final Session2 session = getSession();
		final Page page = session.getPage(pageNumber);
		if(level > 1)
		{
			final byte[] data = page.getData();
			final int nchildren = Page.readUnsignedShort(data, 27);
			for(int i = 0; i < nchildren; i++)
			{
				final long childpage = getChildPage(data, i);
				freeTree(childpage, level - 1);
			}
		}
		session.releasePage(page);
	}

	/**
	 * offset[index] points just past child index's 7-byte slot, whose first 6 bytes hold the page
	 * number. After growRoot offset[0] is 36, so child 0 is read at 29.
	 */
	public static long getChildPage(final byte[] data, final int index)
	{
		final int offset = Page.readUnsignedShort(data, data.length - 2 * (index + 1)) - 7;
		return Page.readLong6(data, offset);
	}

	@Override
	public final long getLockingContextId()
	{
		return nodeLockId();
	}

	@Override
	public final MinetraAuthorityIf getAuthority()
	{
		return this;
	}

	/**
	 * Builds the tree bottom up by appending sorted entries, keeping the rightmost page of each
	 * level instead of searching from the root.
	 */
	abstract class BtreeIndexCreator extends IndexCreator
	{
		public int entryCount, keyCount;

		public BtreeIndexCreator(CacheBudget cache, IntCodec index)
		{
			super(cache, index);
		}

		@Override
		public final long getIndexId()
		{
			return BtreeIndex.this.getId();
		}

		/**
		 * Each entry at dataheap[0] is a 2-byte length followed by its bytes. A split makes its
		 * right page the last page of its level and appends the separator after the last child one
		 * level up. At the top, growRoot adds a level and last gets a slot for the new root. The
		 * loop ends once advance leaves dataheap[0] null, and then the counts are stored.
		 */
		@Override
		public final void buildIndex(final byte[][] dataheap, final int[] offsetheap)
		{
			createEmptyRoot();

			//insert all entries into a new btree bottom up
			Page[] last = { getIndexSession().getPage(getRootPage()) };

			do
			{
				int level = 0;
				int len = Page.readUnsignedShort(dataheap[0], offsetheap[0]);
				SplitInfo splitInfo = insertEntry(last[level], dataheap[0], offsetheap[0] + 2, len);
				while(splitInfo != null)
				{
					last[level++] = getIndexSession().getPage(splitInfo.rightPageNumber);
					if(level == getDepth())
					{
						growRoot(splitInfo);
						splitInfo = null;
						final Page[] newlast = new Page[getDepth()];
						System.arraycopy(last, 0, newlast, 0, level);
						last = newlast;
						last[level] = getIndexSession().getPage(getRootPage());
					}
					else
					{
						splitInfo = insertSplitInfo(last[level], -1, splitInfo);
					}
				}

				advance(dataheap, offsetheap, 0);
			} while(dataheap[0] != null);
			setEntryCount(entryCount);
			setKeyCount(keyCount);
			setReferenceCount(referenceCount);
		}

		public abstract SplitInfo insertEntry(Page page, byte[] dataheap, int offheap, int len);
	}

	static final class SearchKey
	{
		public final byte[] key;
		public final int keyLength;
		public final long value;
		public final int position;
		public final int textLength;

		public SearchKey(byte[] key, int keyLength, long value, int position, int textLength)
		{
			this.key = key;
			this.keyLength = keyLength;
			this.value = value;
			this.position = position;
			this.textLength = textLength;
		}
	}

	/**
	 * rightPageNumber is mutable because splitNode redirects it to the new inner page while the
	 * same key goes up.
	 */
	static final class SplitInfo
	{
		public final byte[] key;
		public final int offset;
		public final int length;
		public long rightPageNumber;

		public SplitInfo(byte[] key, int offset, int length)
		{
			this.key = key;
			this.offset = offset;
			this.length = length;
		}
	}
}
