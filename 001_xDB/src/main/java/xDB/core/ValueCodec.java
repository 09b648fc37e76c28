package xDB.core;

import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;

import java.math.BigDecimal;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * The value index (type 4): elements by their value or by the value of one of their attributes. It
 * is a path value index on //element, //element[@attribute] or //*[@attribute]. Also the codec of
 * index values: a value's text becomes a key of the index's value type.
 */
public class ValueCodec extends PathValueIndex {

    private static final String[] TYPE_NAMES = { "STRING", "INT", "LONG", "FLOAT", "DOUBLE", "DECIMAL", "DATE",
            "DATE_TIME" };

    public ValueCodec(Page page, int slot) {
        super(page, slot);
    }

    public static ValueCodec create(Context context, String name, int options, String elementURI, String elementName,
            String attributeURI, String attributeName) {
        String type = "<" + TYPE_NAMES[(options & MinetraIndexIf.VALUE_TYPE_MASK) >> 8] + ">";
        return createPathIndex(context, VALUE, name, options,
                path(elementURI, elementName, attributeURI, attributeName, type), null);
    }

    /** The path specification of a value or full-text index. */
    static String path(String elementURI, String elementName, String attributeURI, String attributeName, String end) {
        String element = elementName == null ? "*" : name(elementURI, elementName);
        return "//" + element + (attributeName == null ? end : "[@" + name(attributeURI, attributeName) + end + "]");
    }

    private static String name(String uri, String local) {
        return uri == null ? local : "{" + uri + "}" + local;
    }

    /** A new path value index of the kind on the path. */
    static <T extends PathValueIndex> T createPathIndex(Context context, int kind, String name, int options, String path,
            MinetraIndexPluginConfigurationIf plugin) {
        PathSpec spec = PathSpec.parse(path);
        T index = createIndex(context, kind, name, options, encodePluginConfiguration(plugin));
        index.setHead(PathIndexNode.create(context, spec));
        index.initPlugin(context, context.getCurrentLibrary(), plugin);
        return index;
    }

    /* ------------------------------------------------------------------
     *  What the index selects
     * ------------------------------------------------------------------ */

    @Override
    public int getType() {
        return 4;
    }

    private PathSpec.Step attributeStep() {
        PathSpec key = getPathSpec().firstChild();
        return key == null ? null : key.getSteps().get(0);
    }

    @Override
    public String getElementURI() {
        String uri = getPathSpec().getSteps().get(0).getUri();
        return uri.isEmpty() ? null : uri;
    }

    @Override
    public String getElementName() {
        return getPathSpec().getSteps().get(0).getLocalName();
    }

    @Override
    public String getAttributeURI() {
        PathSpec.Step step = attributeStep();
        return step == null || step.getUri().isEmpty() ? null : step.getUri();
    }

    @Override
    public String getAttributeName() {
        PathSpec.Step step = attributeStep();
        return step == null ? null : step.getLocalName();
    }

    @Override
    public String getPathIndexPath() {
        return null;
    }

    @Override
    public String toString() {
        return "Value index [" + getPathSpec() + "]";
    }

    /* ------------------------------------------------------------------
     *  The codec
     * ------------------------------------------------------------------ */

    /** The kind of key of a value type: 1 strings, 2 integers, 3 floating point, 4 decimals, 5 dates. */
    public static int toKeyType(int type) {
        switch ((type & MinetraIndexIf.VALUE_TYPE_MASK) >> 8) {
        case 1:
        case 2:
            return 2;
        case 3:
        case 4:
            return 3;
        case 5:
            return 4;
        case 6:
        case 7:
            return 5;
        default:
            return 1;
        }
    }

    /** A value's text as a key of the value type; null if it is not a value of that type. */
    public static Object convert(String value, int type, PathValueIndex index) {
        if (value == null)
            return null;
        try {
            switch ((type & MinetraIndexIf.VALUE_TYPE_MASK) >> 8) {
            case 1:
            case 2:
                return Long.valueOf(value.trim());
            case 3:
            case 4:
                return Double.valueOf(value.trim());
            case 5:
                return new BigDecimal(value.trim());
            case 6:
            case 7:
                return DatatypeFactory.newInstance().newXMLGregorianCalendar(value.trim()).toGregorianCalendar()
                        .getTime();
            default:
                return value;
            }
        } catch (IllegalArgumentException e) {
            return null;
        } catch (DatatypeConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The value of an element: its string value. */
    public static String getStringValue(ElementNode element, PathValueIndex index) {
        return element.getTextContent();
    }
}
