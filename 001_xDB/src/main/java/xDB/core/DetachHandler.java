package xDB.core;

/**
 * Prepares the server for taking a segment out: everything the segment's files should hold is
 * written to them first.
 */
public final class DetachHandler {

    public void beforeDetach(Server server) {
        server.checkpoint();
    }
}
