package xDB.core;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.query.interfaces.MinetraXQueryFilterIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Class that batches the result of the evaluation of an expression before returning to the client.
 */
public final class BatchedSequence extends ItemSequence {
  private final ItemSequence result;
  private Iterator<FilterItem> it = Collections.<FilterItem>emptySet().iterator();
  private boolean exhausted;

  private BatchedSequence(ExpressionInfo info, DynamicContext context, ItemSequence result) {
    super(info, context);
    this.result = result;
  }

  /**
   * Constructs a BatchedSequence object if the static context asks for batched results.
   * @param result
   * @param context
   * @param info passed on to the constructor of the superclass.
   * @return the ItemSequence being wrapped. Can be result, if the session is not batching results.
   */
  public static ItemSequence wrap(ItemSequence result, DynamicContext context, ExpressionInfo info) {
    // Without batching the result is returned unwrapped, so no filtering applies.
    StaticContext staticContext = context.getStaticContext();
    if(staticContext.isBatchResults()) {
      return new BatchedSequence(info, context, result);
    } else {
      return result;
    }
  }

  @Override
  public Item nextItem() {
    while(true) {
      // The filter may drop items or leave none, so empty batches are refilled until the source is
      // exhausted. Null entries and null values are skipped.
      while(!it.hasNext()) {
        if(exhausted) {
          return null;
        } else {
          fillBuffer();
        }
      }
      FilterItem next = it.next();
      Item last = (next == null) ? null : next.value;
      if(last != null) {
        return last;
      }
    }
  }

  /**
   * Fills the buffer with items
   */
  private void fillBuffer() {
    StaticContext staticContext = context.getStaticContext();
    int sizeHint = staticContext.getBatchSize();
    // -- use a "FilterItem" to implement the MinetraXQueryFilterIf interface
    final List<FilterItem> sequence = new ArrayList<FilterItem>();
    // A batch size of 0 or less means no limit, so the whole result is read into one batch.
    for(int i = 0; sizeHint <= 0 || i < sizeHint; i++) {
      final Item value = result.nextItem();
      if(value != null) {
        sequence.add(new FilterItem(value));
      } else {
        // The last partial batch is still filtered. Later calls return null once it is used up.
        exhausted = true;
        break;
      }
    }
    it = staticContext.filter(sequence).iterator();
  }

  @Override
  public int getProperties() {
    return result.getProperties();
  }

  private static final class FilterItem implements MinetraXQueryFilterIf.Item {
    private final Item value;

    private FilterItem(Item value) {
      this.value = value;
    }

    public MinetraXQueryValueIf getFilterValue() {
      return value;
    }

    public MinetraLibraryChildIf getLibraryChild() {
      DomNodeBase node = value.getNode();
      DocumentNode doc = node.getDocument();
      // A node without a document is returned as the library child itself.
      if (doc == null) {
        return (ContextNode) node;
      }
      else {
        return doc;
      }
    }
  }

}
