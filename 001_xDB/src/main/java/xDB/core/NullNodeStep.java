/*
 * Axis step that never yields a node: first, last and next all return null and getSize is 0. The
 * axis name is kept only so duplicate can build an equal step.
 */
package xDB.core;

public class NullNodeStep extends Axis {

   public NullNodeStep(String aAxis) throws XPathException{
      super(aAxis);
   }

   @Override
   public DomNode last() throws XPathException {
      return this.first();
   }

   @Override
   public DomNode first() throws XPathException {
      this.currentPosition = 0;
      this.currentNode = null;
      return this.currentNode;
   }

   @Override
   public DomNode next() throws XPathException {
      this.currentNode = null;
      return this.currentNode;
   }

   @Override
   public int getSize() throws XPathException {
      this.size = 0;
      return this.size;
   }

   @Override
   public NodeIterator2 duplicate() throws XPathException {
      return new NullNodeStep(this.axisName);
   }
}
