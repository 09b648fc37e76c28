/*
 * Gives names small integer codes and turns codes back into names, with the names stored on a
 * chain of pages and cached in a list (code to name) and a hash map (name to code). Every lookup
 * first reloads the cache if the count in the header page differs from the cached size. When asked
 * to assign, lookupCode appends a new name to the last page and chains a new page when the name
 * does not fit. clear frees the continuation pages and resets the header fields.
 */
package xDB.core;

import com.minetra.error.MinetraException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The names of a database by code, kept in a chain of pages owned by the header page: the number
 * of names @27 (4 bytes), the next page @31, in the header the last page @38, the bytes used @45,
 * then the names from @47 (2-byte length and the string). Codes are given in order from 0. The
 * session keeps one per header (Session2.getMetadataRecord) and reads the names again when their
 * number changed.
 */
public final class MetadataRecord {

    /**
     * The page type given to allocatePage for both the header page and the continuation pages of a
     * non-temporary table.
     */
    static final int NAME_PAGE_TYPE = 7;

    /**
     * NEXT and LAST hold 6-byte page ids (0 meaning none). USED is the offset just past a page's
     * last name, so USED equal to NAMES means the page holds no names.
     */
    private static final int COUNT = 27, NEXT = 31, LAST = 38, USED = 45, NAMES = 47;

    private final Session2 session;

    private final long header;

    private final List<String> names = new ArrayList<String>();

    private final Map<String, Integer> codes = new HashMap<String, Integer>();

    public MetadataRecord(Session2 session, long header) {
        this.session = session;
        this.header = header;
    }

    /** Creates an empty table and returns its header page id. */
    static long create(Session2 session, boolean temporary) {
        Page page = temporary ? session.allocateTemporaryPage(0L) : session.allocatePage(0L, NAME_PAGE_TYPE);
        byte[] data = page.getWritableData();
        // USED starts at NAMES, the offset where the first name of the page goes.
        Page.writeShort(data, USED, NAMES);
        return page.getPageId();
    }

    private void load(byte[] headerData) {
        int count = Page.readInt(headerData, COUNT);
        // The cache counts as current when its size equals the stored count, and then nothing is
        // read again.
        if (count == names.size())
            return;
        names.clear();
        codes.clear();
        // Walks from the header page through the NEXT links. Names get codes in page and position
        // order, so the n-th name read gets code n.
        for (long p = header; p != 0L && names.size() < count;) {
            // The header's bytes come from the argument, so the writable copy that lookupCode
            // passes in is the one read.
            byte[] data = p == header ? headerData : session.getPage(p).getData();
            int used = Page.readUnsignedShort(data, USED);
            for (int off = NAMES; off < used && names.size() < count;) {
                int len = Page.readUnsignedShort(data, off);
                String name = Page.readString(data, off + 2, off + 2 + len);
                codes.put(name, names.size());
                names.add(name);
                off += 2 + len;
            }
            p = Page.readLong6(data, NEXT);
        }
    }

    public int lookupCode(String name, boolean assignWhenMissing) {
        load(session.getPage(header).getData());
        Integer code = codes.get(name);
        if (code != null)
            return code;
        // -2 tells the caller that the name has no code; real codes start at 0.
        if (!assignWhenMissing)
            return -2;
        byte[] headerData = session.getPage(header).getWritableData();
        // The cache is loaded again from the writable header, and a name that now has a code is
        // returned instead of being stored twice.
        load(headerData);
        code = codes.get(name);
        if (code != null)
            return code;
        int len = Page.utf8Length(name);
        // A name must fit on an empty page: its 2-byte length plus its UTF-8 bytes may not exceed
        // the page size less NAMES. With a 4096-byte page, that allows up to 4047 bytes.
        if (len + 2 > session.getPageSize() - NAMES)
            throw new MinetraException(2, "Name too long: " + name);
        long last = Page.readLong6(headerData, LAST);
        // LAST is 0 while the header is still the only page, so new names go on the header itself.
        Page page = session.getPage(last == 0L ? header : last);
        byte[] data = page.getWritableData();
        int used = Page.readUnsignedShort(data, USED);
        // If the name does not fit after USED, a new page is chained after the current last page,
        // recorded as LAST in the header, and written from NAMES.
        if (used + 2 + len > data.length) {
            Page next = session.allocatePage(header, NAME_PAGE_TYPE);
            Page.writeLong6(data, NEXT, next.getPageId());
            Page.writeLong6(headerData, LAST, next.getPageId());
            data = next.getWritableData();
            used = NAMES;
        }
        Page.writeShort(data, used, len);
        Page.writeString(data, used + 2, name);
        Page.writeShort(data, USED, used + 2 + len);
        // The new code is the old count: with 5 names stored, codes 0 to 4 exist, the new name
        // gets 5, and the stored count becomes 6. The cache is extended at the same time, so the
        // next load finds equal counts and does not read the pages again.
        int count = names.size();
        Page.writeInt(headerData, COUNT, count + 1);
        codes.put(name, count);
        names.add(name);
        return count;
    }

    public String get(int code) {
        load(session.getPage(header).getData());
        // A code outside the cache's range, including -2, gives null.
        return code >= 0 && code < names.size() ? names.get(code) : null;
    }

    /** Removes all names and gives the continuation pages back. */
    public void clear() {
        byte[] headerData = session.getPage(header).getWritableData();
        // Each page's NEXT link is read before that page is freed, since the link is needed after
        // the free.
        long p = Page.readLong6(headerData, NEXT);
        while (p != 0L) {
            long next = Page.readLong6(session.getPage(p).getData(), NEXT);
            session.freePage(p);
            p = next;
        }
        headerData = session.getPage(header).getWritableData();
        // With the links, LAST and USED reset, the header is once more an empty single-page table,
        // and the cache is emptied to match the stored count of 0.
        Page.writeInt(headerData, COUNT, 0);
        Page.writeLong6(headerData, NEXT, 0L);
        Page.writeLong6(headerData, LAST, 0L);
        Page.writeShort(headerData, USED, NAMES);
        names.clear();
        codes.clear();
    }

    public int getPageCount() {
        int n = 0;
        // The header page is counted too, so the result is at least 1.
        for (long p = header; p != 0L; n++)
            p = Page.readLong6(session.getPage(p).getData(), NEXT);
        return n;
    }

    public int getNumEntries() {
        // Read straight from the header page, without loading the cache.
        return Page.readInt(session.getPage(header).getData(), COUNT);
    }
}
