package xDB.core;

/**
 * A node set as the name functions read it: its first node.
 */
public interface NodeSequence {

    DomNode firstNode() throws XPathException;
}
