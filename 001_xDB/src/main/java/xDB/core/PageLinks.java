package xDB.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The chain of the entry pages of an entry tree: each page keeps its number in the chain @43 (the
 * root page is 0), the page before it @29 and the page after it @36. The links are changed in place
 * and logged (PageLinkLogRecord).
 */
public final class PageLinks {

    static final int BACK = 29, FORWARD = 36, NUMBER = 43;

    private final Session session;

    private final long root;

    /** The pages by number, read on first use. */
    private List<Long> pages;

    public PageLinks(Session session, long root) {
        this.session = session;
        this.root = root;
    }

    public static int compareKeys(byte[] key, byte[] other) {
        return IntCodec.compareKeys(key, other, 0, other.length);
    }

    private List<Long> pages() {
        if (pages == null) {
            pages = new ArrayList<Long>();
            for (long p = root; p != 0L; p = Page.readLong6(EntryPage.image(session, p).getData(), FORWARD))
                pages.add(p);
        }
        return pages;
    }

    long pageOf(int number) {
        return pages().get(number);
    }

    /** The last page of the chain. */
    long last() {
        return pages().get(pages().size() - 1);
    }

    int lastNumber() {
        return pages().size() - 1;
    }

    /** Allocates an entry page, links it after the last page and returns its id. */
    long append() {
        long last = last();
        int number = pages().size();
        long id = EntryPage.allocate(session, root);
        long lsn = PageLinkLogRecord.createLinkRecord(session, root, id, number, last, 0L, session.getLastLsn());
        setLinks(id, number, last, 0L, lsn);
        long back = Page.readLong6(EntryPage.image(session, last).getData(), BACK);
        lsn = PageLinkLogRecord.createLinkRecord(session, root, last, number - 1, back, id, session.getLastLsn());
        setLinks(last, number - 1, back, id, lsn);
        pages.add(id);
        return id;
    }

    /** Sets the number and the links of a page, unless the page holds the change already. */
    public void setLinks(long pageid, int keynum, long back, long forw, long lsn) {
        EntryPage.apply(session, lsn, new long[] { pageid }, pageData -> {
            byte[] data = pageData.apply(pageid);
            if (data != null) {
                Page.writeShort(data, NUMBER, keynum);
                Page.writeLong6(data, BACK, back);
                Page.writeLong6(data, FORWARD, forw);
            }
        });
    }
}
