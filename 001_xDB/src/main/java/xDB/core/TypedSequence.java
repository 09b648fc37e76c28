/*
 * Turns the raw objects from a subclass's iterator into items. Each object is tried with
 * AbstractValue.fromObject and then convertItem, and a type error built from the message format is
 * thrown if neither gives an item. Converted items are cached in order. A ContextNode is not
 * returned directly: a DocumentOrderIterator2 over it is drained first, and an empty one just
 * moves on to the next item.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base class for items sequences in which there is a check
 * that all items returned from the sequence
 * can be converted to an item of a specific type.
 */
public abstract class TypedSequence extends ItemSequence {
	private final ArrayList<Item> cache = new ArrayList<Item>();
	private int position;
	private DocumentOrderIterator2 nested;
	private final String messageFormat;
	private final Object[] formatArgs;
	public TypedSequence(ExpressionInfo info, DynamicContext context, String messageFormat, Object ... formatArgs) {
		super(info, context);
		this.messageFormat = messageFormat;
		this.formatArgs = formatArgs;
	}
	public abstract Iterator<?> getSequence();
	@Override
	public Item nextItem() {
		Item value = null;
		if(nested != null) {
			value = nextFromNested();
			if(value != null) return value;
		}

		do {
			value = nextCached();
			if(value == null) {
				value = fetchNext();
				// fetchNext has just appended this item to the cache, so position is advanced past
				// it.
				++position;
			}
			if(value instanceof ContextNode) {
				nested =
					new DocumentOrderIterator2(
						getInfo(),
						context,
						(ContextNode)value
					);
				value = nextFromNested();
				if(value != null) return value;
			}
			else {
				return value;
			}
		} while (true);
	}

	private Item nextCached() {
		if(position < cache.size()) {
			return cache.get(position ++);
		}
		return null;
	}
	private Item fetchNext() {
		final Object o = nextRawObject();
		if(o == null) return null;

		Item value = AbstractValue.fromObject(o, context);
		if(value == null) value = convertItem(o);
		if(value == null) {
			// The object's class name fills {0}, and the subclass's format arguments fill {1}
			// onward. ExternalVariable, for example, supplies its variable name as {1}.
			Object[] args = new Object[formatArgs.length + 1];
			args[0] = o.getClass().getName();
			System.arraycopy(formatArgs, 0, args, 1, formatArgs.length);
			throw new MinetraXQueryTypeException(getInfo(), null, MessageFormat.format(messageFormat, args));
		}
		cache.add(value);
		return value;
	}

	private Item nextFromNested() {
		Item value = nested.nextItem();
		if(value == null) nested = null;
		return value;
	}
	private Object nextRawObject() {
		while(getSequence().hasNext()) {
			Object o = getSequence().next();
			if(o != null) return o;
		}
		return null;
	}

	public Item convertItem(Object o) {
		return null;

	}

	/**
	 * Drains the rest of the source into the cache and returns the whole cache, including items
	 * nextItem already returned. ContextNode items stay unexpanded here.
	 */
	@Override
	public List<? extends Item> getItems() {
		while(getSequence().hasNext()) {
			fetchNext();
		}
		return cache;
	}

}
