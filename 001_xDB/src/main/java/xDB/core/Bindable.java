package xDB.core;

import java.util.List;

/**
 * The value of a variable: items read by position, as often as needed.
 */
public interface Bindable
{
    /** The item at the 0-based position, or null past the end. */
    Item getItem(int index);

    /** All items, or null when the binding does not keep a list. */
    List<? extends Item> getItems();

    long getCount();

    int getProperties();

    /** The binding for use in another session. */
    default Bindable copyForSession(Session2 session)
    {
        return this;
    }

    /** The first items, for debug output, up to the given number (0 for all). */
    default String toDebugString(int max)
    {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; max <= 0 || i < max; i++)
        {
            Item item = getItem(i);
            if (item == null)
                break;
            if (i > 0)
                sb.append(", ");
            sb.append(item.toDebugString());
        }
        return sb.append(')').toString();
    }
}
