package xDB.core;

/**
 * A log record class; see {@link RedoOperation}.
 */
public abstract class PluginRecordBase extends RedoOperation {
}
