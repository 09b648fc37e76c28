package xDB.core;

/**
 * The session as the lock manager's dumps see it: an id and its page handles.
 */
public abstract class BaseSession extends SessionBase {

    public abstract long getId();

    public abstract Page getPage(long pageId);
}
