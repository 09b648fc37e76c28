package xDB.core;

/**
 * Base of the small id objects handed out by segments: a segment file, a segment.
 */
public abstract class IdBase {

    public abstract long getId();
}
