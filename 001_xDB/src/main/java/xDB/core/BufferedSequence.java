package xDB.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of an expression, evaluated when first read and kept, so that it can be read by
 * position any number of times (itemAt and getItem are 0-based). Read as a sequence (nextItem)
 * it goes through the items once.
 */
public class BufferedSequence extends ItemSequence implements Bindable
{
    private final Argument expression;
    private final boolean ordered;
    private ItemSequence source;
    private final List<Item> buffer = new ArrayList<Item>();
    private boolean complete;
    private int cursor;

    public BufferedSequence(Argument expression, DynamicContext context, boolean ordered)
    {
        super(expression.info, context);
        this.expression = expression;
        this.ordered = ordered;
    }

    /** Buffers an already evaluated sequence. */
    public BufferedSequence(ItemSequence source)
    {
        super(infoOf(source), source.context);
        this.expression = null;
        this.ordered = true;
        this.source = source;
    }

    private boolean fill(int index)
    {
        while (!complete && buffer.size() <= index)
        {
            if (source == null)
                source = expression.evaluate(context, ordered);
            Item item = source.nextItem();
            if (item == null)
                complete = true;
            else
                buffer.add(item);
        }
        return index < buffer.size();
    }

    public Item itemAt(int index)
    {
        return index >= 0 && fill(index) ? buffer.get(index) : null;
    }

    @Override
    public Item getItem(int index)
    {
        return itemAt(index);
    }

    @Override
    public Item nextItem()
    {
        return itemAt(cursor++);
    }

    @Override
    public List<? extends Item> getItems()
    {
        fill(Integer.MAX_VALUE);
        return buffer;
    }

    @Override
    public long getCount()
    {
        return getItems().size();
    }

    @Override
    public int getProperties()
    {
        if (source == null)
            fill(0);
        return source == null ? 15 : source.getProperties();
    }

    @Override
    public Bindable copyForSession(Session2 session)
    {
        List<Item> copy = new ArrayList<Item>();
        for (Item item : getItems())
            copy.add(item.copyForSession(session));
        return new ItemListBinding(copy);
    }
}
