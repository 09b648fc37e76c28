package xDB.core;

import com.minetra.error.MinetraException;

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

  /** Makes this record the first of the chain that its owner keeps. */
  public void becomeRoot() {
    throw new MinetraException(2, getClass().getName() + " is not the first record of a chain");
  }
}
