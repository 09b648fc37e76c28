package xDB.core;

import java.util.Iterator;
import java.util.List;

/**
 * Class ListSequenceIterator is a utility class to give access to list elements
 */
public class ListSequenceIterator {
  private List list; // List for which elements are accessed
  private Iterator iterator; // Iterator to acces the list elements

  public ListSequenceIterator(List list) {
    this.list = list;
    iterator = list.iterator();
  }

  /**
   * @return the next element in the list, or null if there is no more elements
   */
  public Object nextElement() {
    // A null result also marks the end of the list, so hasMoreElements() is the only way to tell a
    // null element apart.
    if (iterator.hasNext())
      return iterator.next();
    else
      return null;

  }

  public boolean hasMoreElements() {
    return iterator.hasNext();
  }

  public void reset() {
    iterator = list.iterator();
  }

}
