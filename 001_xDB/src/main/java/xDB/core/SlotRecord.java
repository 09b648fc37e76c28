package xDB.core;

/**
 * A record in a page slot that links to the next record, forming a chain of values of type T.
 */
public abstract class SlotRecord<T extends PageNodeBase> extends PageNodeBase {
  public SlotRecord(Page page, int slot) {
    super(page, slot);
  }

  public abstract <R> R getNext();
  public abstract void setNext(SlotRecord<T> next);
  
  public abstract T getValue();
}
