package xDB.core;

/**
 * An entry that EntryOrderQueue orders by group, then by position.
 */
public class PositionedEntry {
    public int group;
    public int position;
}
