/*
 * Yields at most one node: the top element reached from the context node, kept only if it is a DOM
 * element node. For context type 301 it is the context's own top element, for 302 the owner
 * container's, and otherwise findTopElement searched from the root. first and getSize use the same
 * choice, so they agree on emptiness. next always ends the iteration and last repeats first.
 */
package xDB.core;

import org.w3c.dom.Node;

public class ElementStep extends NodeIterator2 {

   public ElementStep() throws XPathException {}

   @Override
   public DomNode last() throws XPathException {
      return this.first();
   }

   @Override
   public DomNode first() throws XPathException {
      this.currentPosition = 0;
      int nodeType = this.contextNode.getNodeType();
      if(nodeType == 301) {
         this.currentNode = this.contextNode.getTopElement();
      } else if(nodeType == 302) {
         this.currentNode = this.contextNode.getOwnerContainer().getTopElement();
      } else {
         this.currentNode = this.contextNode.findTopElement(this.rootNode);
      }

      if(this.currentNode == null) {
         return this.currentNode;
      } else if(this.currentNode.getNodeType() == Node.ELEMENT_NODE) {
         ++this.currentPosition;
         return this.currentNode;
      } else {
         // A top node that is not an element makes the step empty, with the position left at 0.
         this.currentNode = null;
         return this.currentNode;
      }
   }

   @Override
   public DomNode next() throws XPathException {
      this.currentNode = null;
      return this.currentNode;
   }

   @Override
   public int getSize() throws XPathException {
      if(this.size != -1) {
         return this.size;
      } else {
         // Size -1 means not yet computed. This count does not touch currentNode or
         // currentPosition, so it can run mid-iteration.
         this.size = 0;
         DomNode cNode;
         if(this.contextNode.getNodeType() == 301) {
            cNode = this.contextNode.getTopElement();
         } else if(this.contextNode.getNodeType() == 302) {
            cNode = this.contextNode.getOwnerContainer().getTopElement();
         } else {
            cNode = this.contextNode.findTopElement(this.rootNode);
         }

         if(cNode == null) {
            return this.size;
         } else {
            if(cNode.getNodeType() == Node.ELEMENT_NODE) {
               this.size = 1;
            }

            return this.size;
         }
      }
   }

   @Override
   public NodeIterator2 duplicate() throws XPathException {
      return new ElementStep();
   }
}
