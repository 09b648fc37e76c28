package xDB.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A step of a path index specification as an index modifier walks it (made by PathSpec.build). The
 * first step of a value's path carries the value: its child values, its next sibling value, its
 * type and full-text settings; the other steps follow it through their first child step. Element
 * and attribute steps name what they match as document name tables keep names
 * (NameBase.clarkName), null for any name; a metadata step names its key.
 */
public abstract class PathStepBase<T extends PathStepBase<T>> {

    private final boolean descendant;

    private final boolean selfaxis;

    private final boolean attribute;

    private final boolean metadata;

    private final T firstChildValue;

    private final T nextSiblingValue;

    private final T firstChildStep;

    private final T nextSiblingStep;

    private final int type;

    private final String uri;

    private final String localname;

    private final FullTextSpec fullTextSpec;

    public PathStepBase(boolean descendant, boolean selfaxis, boolean attribute, boolean metadata, T firstChildValue,
            T nextSiblingValue, T firstChildStep, T nextSiblingStep, int type, String uri, String localname,
            int cardinality, FullTextSpec fullTextSpec) {
        this.descendant = descendant;
        this.selfaxis = selfaxis;
        this.attribute = attribute;
        this.metadata = metadata;
        this.firstChildValue = firstChildValue;
        this.nextSiblingValue = nextSiblingValue;
        this.firstChildStep = firstChildStep;
        this.nextSiblingStep = nextSiblingStep;
        this.type = type;
        this.uri = uri;
        this.localname = localname;
        this.fullTextSpec = fullTextSpec;
    }

    public abstract T self();

    public T getFirstChildValue() {
        return firstChildValue;
    }

    public T getNextSiblingValue() {
        return nextSiblingValue;
    }

    public T getFirstChildStep() {
        return firstChildStep;
    }

    public T getNextSiblingStep() {
        return nextSiblingStep;
    }

    public boolean isDescendant() {
        return descendant;
    }

    public boolean isSelfAxis() {
        return selfaxis;
    }

    public boolean isAttribute() {
        return attribute;
    }

    public boolean isMetadata() {
        return metadata;
    }

    public boolean isFullText() {
        return fullTextSpec != null;
    }

    public String getUri() {
        return uri;
    }

    public String getLocalName() {
        return localname;
    }

    public int getType() {
        return type;
    }

    public FullTextSpec getFullTextSpec() {
        return fullTextSpec;
    }

    public boolean hasKeySpecs() {
        return true;
    }

    /** The key values below this value: the leaves of its value tree, in order (itself if it is one). */
    public List<T> getKeySpecs() {
        List<T> keys = new ArrayList<T>();
        collectKeys(self(), keys);
        return keys;
    }

    private static <T extends PathStepBase<T>> void collectKeys(T value, List<T> keys) {
        if (value.getFirstChildValue() == null) {
            keys.add(value);
            return;
        }
        for (T child = value.getFirstChildValue(); child != null; child = child.getNextSiblingValue())
            collectKeys(child, keys);
    }

    @Override
    public String toString() {
        return (metadata ? "metadata::" : (descendant ? "//" : "/") + (attribute ? "@" : "") + (selfaxis ? "." : ""))
                + (localname == null ? (selfaxis ? "" : "*") : localname);
    }
}
