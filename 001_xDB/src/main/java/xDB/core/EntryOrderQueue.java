/*
 * Orders entries by group, and within the same group by position.
 */
package xDB.core;

public final class EntryOrderQueue extends PriorityHeap<PositionedEntry> {

   @Override
   public boolean lessThan(PositionedEntry pp1, PositionedEntry pp2) {
      return pp1.group == pp2.group?pp1.position < pp2.position:pp1.group < pp2.group;
   }
}
