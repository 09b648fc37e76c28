package xDB.core;

import org.w3c.dom.Node;

public class ChildIndexPathExpression extends BaseFactory {

  private IntList indexes;
  private ListSequenceIterator sequenceIterator;

  public ChildIndexPathExpression(IntList indexes) throws XPathException {
    this.indexes = indexes;
    sequenceIterator = indexes.sequenceIterator();
  }

  /**
   * Indexes are 1-based and count only element children, skipping text and comments. For example,
   * with children text, A, comment, B, index 2 gives B. Index 0 or an index past the last element
   * gives null.
   */
  private static Node childAt(Node parent, int index) {
    Node pointer = parent.getFirstChild();
    int i = 0;
    while (pointer != null) {
      if (pointer.getNodeType() == Node.ELEMENT_NODE) {
        i++;
        if (i == index) {
          break;
        }
      }
      pointer = pointer.getNextSibling();
    }
    return pointer;
  }

  /**
   * Navigate along the child index list 'sequenceIterator'
   *
   * @param root             root node to navigate from
   * @param sequenceIterator indexes to navigate to
   * @return the node identified by the index list
   */
  public static XmlNode navigateToNode(Node root, ListSequenceIterator sequenceIterator) {
    Node currentNode = root;
    // The iterator is reset first, because the same iterator is reused on every evaluation. An
    // empty index list returns the root itself.
    sequenceIterator.reset();
    // Navigation stops at the first missing step and returns null.
    while (currentNode != null && sequenceIterator.hasMoreElements()) {
      int childIndex = (Integer) sequenceIterator.nextElement();
      currentNode = childAt(currentNode, childIndex);
    }
    return (XmlNode) currentNode;
  }

  @Override
  public ExecutionResult evaluate() throws XPathException {
    // navigate from the context node
    XmlNode result = navigateToNode((Node) contextNode, sequenceIterator);
    if (result != null) {
      return new NodeSetResult(new SingleNodeSequence(result));
    } else {
      return new NodeSetResult(new EmptyResult());
    }
  }

}
