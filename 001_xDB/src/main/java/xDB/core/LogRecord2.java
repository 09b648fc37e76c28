package xDB.core;

/**
 * A log record class; see {@link RedoOperation}.
 */
public abstract class LogRecord2 extends RedoOperation {
}
