package xDB.core;

/**
 * The parts of a serialized blob that follow its contents (format version 1 on). Blobs wait on
 * BlobNode, which waits on the index layer (its getIndexList returns IndexCollection), so this
 * holds none of them yet: writeExtras/readExtras (the blob's description) come with BlobNode.
 */
public final class BlobSerializer {
}
