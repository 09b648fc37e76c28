/*
 * Node test that accepts link elements having at least one link location equal to the node given
 * at construction. Accepted nodes are passed to process, which adds them as elements.
 */
package xDB.core;

import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.util.interfaces.IterableIterator;

import org.w3c.dom.Node;

public class LinkedNodeFilter extends XlinkNodeTest {
  private final Node linkedNode;

  public LinkedNodeFilter(Node linkedNode) {
    this.linkedNode = linkedNode;
  }

  @Override
  public boolean test(Node node) {
    if (node.getNodeType() == Node.ELEMENT_NODE) {
      ElementNode element = (ElementNode)node;
      if (element.isLink()) {
        IterableIterator<? extends MinetraLocationIf> locIter = getLinkLocations(element);
        while (locIter.hasNext()) {
          MinetraLocationIf loc = locIter.next();
          // Null locations are skipped, and the first match ends the scan.
          if (loc != null && loc.equals(linkedNode)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  @Override
  public void process(Node node) {
    addElement((ElementNode)node);
  }
}
