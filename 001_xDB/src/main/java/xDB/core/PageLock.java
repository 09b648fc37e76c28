package xDB.core;

/**
 * A page locked for the transaction of a session: 0 read, 1 write, 2 update, as
 * Session2.lockPage takes them. The lock lasts until the transaction ends.
 */
public final class PageLock {

    public PageLock(Session2 session, long pageId, int mode) {
        session.lockPage(pageId, mode);
    }
}
