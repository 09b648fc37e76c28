package xDB.core;

/**
 * The session as segment handles see it. See {@link Session2}.
 */
public abstract class SessionBase {
}
