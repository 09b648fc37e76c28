package xDB.core;

/**
 * The open-file cache through which a server reads and writes its segment files. SegmentFile
 * names its open file handles SegmentIO.Open.
 */
public final class SegmentIO extends OpenFileCache {
}
