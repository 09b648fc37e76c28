package xDB.core;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The element name index of selected names (type 6): the elements with one of the names, each a
 * local name or NameBase.clarkName(uri, local).
 */
public final class SelectedElementNameIndexFactory extends ElementNameIndexFactory {

    /** The selected names, read on first use (the text is written once, when the index is made). */
    private Set<String> names;

    public SelectedElementNameIndexFactory(Page page, int slot) {
        super(page, slot);
    }

    public static SelectedElementNameIndexFactory create(Context context, String name, String[] names, int options) {
        SelectedElementNameIndexFactory index = createIndex(context, SELECTED_NAMES, name, options);
        index.setText(String.join("\n", names));
        index.initialize(context, null);
        return index;
    }

    @Override
    public int getType() {
        return 6;
    }

    @Override
    public String[] getSelectedElementIndexNames() {
        return getText().split("\n");
    }

    @Override
    boolean selects(String clarkName, String localName) {
        if (names == null)
            names = new HashSet<String>(Arrays.asList(getSelectedElementIndexNames()));
        return names.contains(clarkName) || names.contains(localName);
    }

    @Override
    public String toString() {
        return "Element name index " + Arrays.toString(getSelectedElementIndexNames());
    }
}
