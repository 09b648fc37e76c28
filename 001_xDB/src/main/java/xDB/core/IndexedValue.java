package xDB.core;

import com.minetra.index.interfaces.MinetraIndexIf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * What an index holds, as the optimizer sees it: the elements it points to (those a path reaches,
 * or those of certain names anywhere) and the value it keys them by: the element's own value (its
 * string value), an attribute's, the document's metadata value for a key, or (element name index)
 * the element's name. Made for the value (4), element name (5, 6), metadata value (8) and path value
 * (10) indexes with one key that is not full text; of() gives null for the others.
 */
public final class IndexedValue
{
    private static final int ELEMENT = 1, ATTRIBUTE = 2, METADATA = 3, NAME = 4;

    /** A step of the path to the elements an index points to. */
    private static final class Step
    {
        final boolean descendant;
        final QName name;

        Step(boolean descendant, QName name)
        {
            this.descendant = descendant;
            this.name = name;
        }
    }

    private final int kind;
    private final List<Step> path;
    private final QName attribute;
    private final String metadataKey;
    private final List<String> names;
    private final int valueType;
    private final String text;

    private IndexedValue(int kind, List<Step> path, QName attribute, String metadataKey, List<String> names,
            int valueType, String text)
    {
        this.kind = kind;
        this.path = path;
        this.attribute = attribute;
        this.metadataKey = metadataKey;
        this.names = names;
        this.valueType = valueType;
        this.text = text;
    }

    /** The value the index holds, or null when the optimizer cannot use it. */
    public static IndexedValue of(MinetraIndexIf index)
    {
        int valueType = index.getOptions() & MinetraIndexIf.VALUE_TYPE_MASK;
        switch (index.getType()) {
        case 4:
            if (index.getAnalyzerClassName() != null || index.getElementName() == null)
                return null;
            List<Step> anywhere = Collections.singletonList(new Step(true, name(index.getElementURI(), index.getElementName())));
            if (index.getAttributeName() == null)
                return new IndexedValue(ELEMENT, anywhere, null, null, null, valueType, "//" + index.getElementName());
            return new IndexedValue(ATTRIBUTE, anywhere, name(index.getAttributeURI(), index.getAttributeName()), null,
                    null, valueType, "//" + index.getElementName() + "/@" + index.getAttributeName());
        case 5:
        case 6:
            String[] selected = index.getSelectedElementIndexNames();
            return new IndexedValue(NAME, null, null, null, selected == null ? null : Arrays.asList(selected), 0,
                    "element names");
        case 8:
            return new IndexedValue(METADATA, Collections.<Step>emptyList(), null, index.getMetadataKeyName(), null,
                    valueType, "metadata::" + index.getMetadataKeyName());
        case 10:
            return of(((PathValueIndex) index).getPathSpec());
        default:
            return null;
        }
    }

    private static IndexedValue of(PathSpec spec)
    {
        List<PathSpec> keys = spec.getKeySpecs();
        PathSpec key = keys.get(0);
        if (keys.size() != 1 || key.isFullText())
            return null;
        List<Step> path = new ArrayList<Step>();
        for (PathSpec.Step step : spec.getSteps()) {
            if (step.isAttribute() || step.isMetadata() || step.isSelf())
                return null;
            path.add(new Step(step.isDescendant(), step.getLocalName() == null ? null : name(step.getUri(), step.getLocalName())));
        }
        if (key == spec || key.getSteps().size() == 1 && key.getSteps().get(0).isSelf())
            return new IndexedValue(ELEMENT, path, null, null, null, key.getType(), spec.toString());
        PathSpec.Step step = key.getSteps().get(0);
        if (key.getSteps().size() != 1 || !step.isAttribute() || step.getLocalName() == null)
            return null;
        return new IndexedValue(ATTRIBUTE, path, name(step.getUri(), step.getLocalName()), null, null, key.getType(),
                spec.toString());
    }

    private static QName name(String uri, String localName)
    {
        return new QName(uri == null ? "" : uri, localName);
    }

    public boolean isElement()
    {
        return kind == ELEMENT;
    }

    public boolean isAttribute()
    {
        return kind == ATTRIBUTE;
    }

    public boolean isMetadata()
    {
        return kind == METADATA;
    }

    /** An element name index: no values, the elements of a name. */
    public boolean isName()
    {
        return kind == NAME;
    }

    public String getMetadataKey()
    {
        return metadataKey;
    }

    /** The indexes the optimizer uses are up to date: none of their values is pending removal. */
    public boolean isDeleted()
    {
        return false;
    }

    /** A filter on the nodes an index holds besides its path: the indexes of() takes have none. */
    public Object getFilter()
    {
        return null;
    }

    /** The type of the keys: 0 strings, else MinetraIndexIf.VALUE_TYPE_*. */
    public int getValueType()
    {
        return valueType;
    }

    public boolean isFullText()
    {
        return false;
    }

    /** Whether the comparison on an attribute is on the one the index keys by. */
    public boolean matchesComparison(Comparison comparison)
    {
        return attribute != null && attribute.equals(comparison.getAttrName());
    }

    /**
     * Whether the index holds every node the steps after the root reach (element steps on the child
     * and descendant axes): its path maps onto theirs, or it holds the elements of the last step's
     * name; a metadata index holds the documents (no steps).
     */
    public boolean covers(List<ExprParent> steps)
    {
        for (ExprParent step : steps)
            if (step.getSubtype() != 1 || step.getAxisKind() == 4)
                return false;
        if (kind == NAME) {
            QName name = steps.isEmpty() ? null : steps.get(steps.size() - 1).getQName();
            return name != null && (names == null || names.contains(nameKey(name)));
        }
        return maps(0, steps, 0);
    }

    /** Whether the index's steps from i map onto the given ones from j, the last onto the last. */
    private boolean maps(int i, List<ExprParent> steps, int j)
    {
        if (i == path.size())
            return j == steps.size();
        Step step = path.get(i);
        for (int k = j; k < steps.size(); k++) {
            if (!step.descendant && (k > j || !steps.get(k).isChildAxis()))
                return false;
            if ((step.name == null || step.name.equals(steps.get(k).getQName())) && maps(i + 1, steps, k + 1))
                return true;
        }
        return false;
    }

    /** The key of an element name index for the name. */
    public Object nameKey(QName name)
    {
        return NameBase.clarkName(name.getNamespaceURI(), name.getLocalPart());
    }

    /** The key for a value: its string, or its double for keys of numbers. */
    public Object toKey(Item value)
    {
        return valueType == 0 ? value.asString() : Double.valueOf(value.asDouble());
    }

    @Override
    public String toString()
    {
        return text;
    }
}
