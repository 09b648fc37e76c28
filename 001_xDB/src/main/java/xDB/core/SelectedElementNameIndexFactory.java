package xDB.core;

import java.util.Arrays;

/**
 * The element name index of selected names (type 6): the elements with one of the names, each a
 * local name or NameBase.clarkName(uri, local).
 */
public final class SelectedElementNameIndexFactory extends ElementNameIndexFactory {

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
        String[] names = getSelectedElementIndexNames();
        return Arrays.asList(names).contains(clarkName) || Arrays.asList(names).contains(localName);
    }

    @Override
    public String toString() {
        return "Element name index " + Arrays.toString(getSelectedElementIndexNames());
    }
}
