package xDB.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A sequence over items already at hand: a list, one item, or the value of a variable (an Item or
 * a Bindable such as BufferedSequence or VariableBinding, read from its first item on).
 */
final class ValueSequence extends ItemSequence {
    private final Iterator<? extends Item> items;
    private final Bindable binding;
    private int index;

    ValueSequence(ExpressionInfo info, DynamicContext context, List<? extends Item> items) {
        super(info, context);
        this.items = items.iterator();
        this.binding = null;
    }

    private ValueSequence(ExpressionInfo info, DynamicContext context, Bindable binding) {
        super(info, context);
        this.items = null;
        this.binding = binding;
    }

    /** Returns the sequence of a variable's value: null is empty, an Item one item, a Bindable its items. */
    static ItemSequence of(ExpressionInfo info, DynamicContext context, Object value) {
        if (value instanceof Bindable)
            return new ValueSequence(info, context, (Bindable) value);
        if (value == null)
            return new ValueSequence(info, context, Collections.<Item>emptyList());
        return new ValueSequence(info, context, Collections.singletonList((Item) value));
    }

    /** Reads the whole sequence into a list. */
    static List<Item> toList(ItemSequence sequence) {
        List<Item> list = new ArrayList<Item>();
        for (Item item = sequence.nextItem(); item != null; item = sequence.nextItem())
            list.add(item);
        return list;
    }

    @Override
    public Item nextItem() {
        if (binding != null)
            return binding.getItem(index++);
        return items.hasNext() ? items.next() : null;
    }

    @Override
    public int getProperties() {
        return 0;
    }
}
