package xDB.core;

/**
 * The nodes of a path whose steps may give a node more than once (or out of order), each once in
 * document order.
 */
public class UniqueNodeSet extends SortingNodeIterator {

    public UniqueNodeSet(NodeIterator2 path) throws XPathException {
        super(path);
    }
}
