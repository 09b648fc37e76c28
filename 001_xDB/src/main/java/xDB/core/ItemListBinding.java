/*
 * Holds a fixed list of items as a variable binding: getItem reads by position, getCount gives the
 * list size, and copyForSession builds a new binding over a copy of each item for another session.
 */
package xDB.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A variable binding holding a fixed list of items.
 */
public final class ItemListBinding implements Bindable {
    private final List<? extends Item> contents;
    private int properties;

    public ItemListBinding(List<? extends Item> contents) {
        this.contents = contents;
    }

    @Override
    public Item getItem(int i) {
        // An index at or past the end gives null instead of an exception.
        if (i < contents.size())
            return contents.get(i);
        else
            return null;
    }

    @Override
	public List<? extends Item> getItems() {
    	return null;
	}
    
    public long getCount() {
        return contents.size();
    }

    public int getProperties() {
        return properties;
    }

	@Override
	public Bindable copyForSession(Session2 sess) {
		// Items are copied one by one in the same order, and properties is carried over to the new
		// binding.
		List<Item> contentsCopy = new ArrayList<>();
		for (Item i : this.contents) {
			contentsCopy.add(i.copyForSession(sess));
		}
		ItemListBinding ret = new ItemListBinding(contentsCopy);
		ret.properties = this.properties;
		return ret;
	}
	
}
