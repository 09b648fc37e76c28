/*
 * Evaluates the built-in functions by an integer code. At compile time, lookup maps a function
 * name and its arity to a code. At run time, evaluate runs compute, which switches on that code.
 * The helpers single, node, string and number evaluate one argument and reject a second item.
 * compute returns an ItemSequence, a List of items, a single value, or null for the empty result,
 * and evaluate wraps whichever it gets.
 */
package xDB.core;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;

/**
 * The built-in functions that have no class of their own: node-name, local-name, namespace-uri,
 * data, string, contains, starts-with, ends-with, concat, string-join, substring, upper-case,
 * empty, exists, not, boolean, true, count, sum, number, root, distinct-values, QName and
 * minetra:metadata, which returns a metadata value of the document (or library) that holds a node,
 * as xs:untypedAtomic.
 */
final class CoreFunctionCall extends Argument {
    /**
     * Each code is also the row of its function in FUNCTIONS, so both lists must keep the same
     * order; for example METADATA = 19 is the row {"metadata", 2}, and error messages read
     * FUNCTIONS[code][0] for the name.
     */
    static final int NODE_NAME = 0, LOCAL_NAME = 1, NAMESPACE_URI = 2, DATA = 3, STRING = 4, CONTAINS = 5, STARTS_WITH = 6,
            ENDS_WITH = 7, CONCAT = 8, STRING_JOIN = 9, EMPTY = 10, EXISTS = 11, NOT = 12, BOOLEAN = 13, TRUE = 14, COUNT = 15,
            ROOT = 16, DISTINCT_VALUES = 17, QNAME = 18, METADATA = 19, SUM = 20, NUMBER = 21, SUBSTRING = 22, UPPER_CASE = 23;
    /** fn: names with their arities, in code order; -1 stands for two or more. */
    private static final Object[][] FUNCTIONS = { { "node-name", 1 }, { "local-name", 1 }, { "namespace-uri", 1 },
            { "data", 1 }, { "string", 1 }, { "contains", 2 }, { "starts-with", 2 }, { "ends-with", 2 }, { "concat", -1 },
            { "string-join", 2 }, { "empty", 1 }, { "exists", 1 }, { "not", 1 }, { "boolean", 1 }, { "true", 0 }, { "count", 1 },
            { "root", 1 }, { "distinct-values", 1 }, { "QName", 2 }, { "metadata", 2 }, { "sum", 1 }, { "number", 1 },
            { "substring", 2 }, { "upper-case", 1 } };

    private final int code;
    private final Argument[] args;

    CoreFunctionCall(ExpressionInfo info, int code, Argument[] args) {
        super(info);
        this.code = code;
        this.args = args;
    }

    /** Returns the code of a core function, or -1. */
    static int lookup(QName name, int arity) {
        String ns = name.getNamespaceURI();
        // Only names in the minetra namespace or the fn namespace can match; any other namespace
        // gives -1 at once.
        boolean minetra = ns.equals(MinetraXQueryQueryIf.MINETRA_NAMESPACE);
        if (!minetra && !ns.equals(XQueryTreeCompiler.FN))
            return -1;
        for (int i = 0; i < FUNCTIONS.length; i++) {
            int expected = (Integer) FUNCTIONS[i][1];
            // A row matches when the local name is equal, the namespace fits the row (metadata
            // only in minetra, every other row only in fn), and the arity fits. The arity fits
            // when it is equal, when the row says -1 and there are two or more arguments, or for
            // substring with three. So concat with 3 arguments matches row 8, and substring with 3
            // matches row 22 although its row says 2.
            if (FUNCTIONS[i][0].equals(name.getLocalPart()) && (i == METADATA) == minetra
                    && (expected == arity || expected == -1 && arity >= 2 || i == SUBSTRING && arity == 3))
                return i;
        }
        return -1;
    }

    @Override
    public ItemSequence evaluate(DynamicContext context, boolean ordered) {
        // distinct-values answers with a List. Other single values, including null for an empty
        // result, go through ValueSequence.of.
        Object result = compute(context);
        if (result instanceof ItemSequence)
            return (ItemSequence) result;
        if (result instanceof List<?>)
            return new ValueSequence(info, context, (List<Item>) result);
        return ValueSequence.of(info, context, result);
    }

    private Object compute(DynamicContext context) {
        Node node;
        switch (code) {
        case NODE_NAME:
            node = node(context, 0);
            if (node == null)
                return null;
            // Elements and attributes give a full QName, with "" as the prefix when there is none.
            // A processing instruction gives its name with no namespace, and any other node kind
            // gives the empty result.
            switch (node.getNodeType()) {
            case Node.ELEMENT_NODE:
            case Node.ATTRIBUTE_NODE:
                String prefix = node.getPrefix();
                return new QNameValue(new QName(AxisStepExpr.namespaceOf(node), AxisStepExpr.localNameOf(node),
                        prefix == null ? "" : prefix));
            case Node.PROCESSING_INSTRUCTION_NODE:
                return new QNameValue(new QName(node.getNodeName()));
            default:
                return null;
            }
        case LOCAL_NAME:
            node = node(context, 0);
            // An empty argument and unnamed nodes other than processing instructions give "", not
            // an empty sequence.
            return new StringValue(node == null ? "" : named(node) ? AxisStepExpr.localNameOf(node)
                    : node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE ? node.getNodeName() : "");
        case NAMESPACE_URI:
            node = node(context, 0);
            return new AnyUriValue(node == null || !named(node) ? "" : AxisStepExpr.namespaceOf(node));
        case DATA:
            return args[0].evaluate(context, true).atomize();
        case STRING:
            Item item = single(context, 0, false);
            return new StringValue(item == null ? "" : item.asString());
        case CONTAINS:
            return BooleanItem.valueOf(string(context, 0).contains(string(context, 1)));
        case STARTS_WITH:
            return BooleanItem.valueOf(string(context, 0).startsWith(string(context, 1)));
        case ENDS_WITH:
            return BooleanItem.valueOf(string(context, 0).endsWith(string(context, 1)));
        case CONCAT:
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < args.length; i++)
                text.append(string(context, i));
            return new StringValue(text.toString());
        case STRING_JOIN:
            // before starts empty and becomes the separator in the loop update, which runs after
            // the first append. So the separator lands only between parts: ("a","b","c") joined
            // with "-" gives "a-b-c", and an empty sequence gives "".
            String separator = string(context, 1), before = "";
            StringBuilder joined = new StringBuilder();
            ItemSequence parts = args[0].evaluate(context, true).atomize();
            for (Item part = parts.nextItem(); part != null; part = parts.nextItem(), before = separator)
                joined.append(before).append(part.asString());
            return new StringValue(joined.toString());
        case EMPTY:
            // Only the first item is read, and the argument is evaluated unordered, since order
            // cannot change the answer.
            return BooleanItem.valueOf(args[0].evaluate(context, false).nextItem() == null);
        case EXISTS:
            return BooleanItem.valueOf(args[0].evaluate(context, false).nextItem() != null);
        case NOT:
            return BooleanItem.valueOf(!args[0].evaluate(context, false).getBooleanValue());
        case BOOLEAN:
            return BooleanItem.valueOf(args[0].evaluate(context, false).getBooleanValue());
        case TRUE:
            return BooleanItem.valueOf(true);
        case COUNT:
            return new IntegerValue(args[0].evaluate(context, false).getCount());
        case ROOT:
            node = node(context, 0);
            if (node == null)
                return null;
            // The loop climbs while a parent exists and is not of node type 201. The result is the
            // highest node reached below such a parent, or the node itself if it has no parent.
            for (Node parent = AxisStepExpr.parentOf(node); parent != null && parent.getNodeType() != 201; parent = AxisStepExpr.parentOf(parent))
                node = parent;
            return node;
        case DISTINCT_VALUES:
            Map<Object, Item> distinct = new LinkedHashMap<Object, Item>();
            ItemSequence values = args[0].evaluate(context, true).atomize();
            for (Item value = values.nextItem(); value != null; value = values.nextItem()) {
                // The key decides which values count as equal. Numbers compare by double value, so
                // integer 1 and double 1.0 share the key 1.0. Date and time values compare by type
                // and getTime. Strings, untypedAtomic and anyURI share the bare string key, so "a"
                // typed either way counts once. Everything else compares by type code plus its
                // string. Only the first value of each key is kept, and the LinkedHashMap keeps
                // first-seen order.
                Object key = value.isNumber() ? (Object) (value.asDouble() + 0.0) // -0 as 0
                        : value instanceof AbstractDateTimeValue ? value.getNodeType() + "@" + ((AbstractDateTimeValue) value).getTime()
                        : value.getNodeType() == Item.UNTYPED_ATOMIC || value.getNodeType() == Item.ANY_URI
                                || value.getNodeType() == Item.STRING ? value.asString()
                        : value.getNodeType() + ":" + value.asString();
                if (!distinct.containsKey(key))
                    distinct.put(key, value);
            }
            return new ArrayList<Item>(distinct.values());
        case QNAME:
            String uri = string(context, 0);
            String lexical = string(context, 1);
            int colon = lexical.indexOf(':');
            // An empty URI with a prefix is an error. Without a colon, colon is -1, so
            // substring(colon + 1) takes the whole lexical name and the prefix is "".
            if (colon > 0 && uri.length() == 0)
                throw new MinetraXQueryErrorException(info, "FOCA0002", "A prefixed QName needs a namespace: " + lexical);
            QNameValue.checkLexical(lexical, info);
            return new QNameValue(new QName(uri, lexical.substring(colon + 1), colon > 0 ? lexical.substring(0, colon) : ""));
        case METADATA:
            node = node(context, 0);
            if (node == null)
                return null;
            // A document, or a node of type 201, holds its own metadata. Any other node uses its
            // owner document. A holder that is not a library child, or a missing key, gives the
            // empty result.
            Node holder = node.getNodeType() == Node.DOCUMENT_NODE || node.getNodeType() == 201 ? node : node.getOwnerDocument();
            if (!(holder instanceof MinetraLibraryChildIf))
                return null;
            Map<String, String> metadata = ((MinetraLibraryChildIf) holder).getMetadata();
            String value = metadata == null ? null : metadata.get(string(context, 1));
            return value == null ? null : new UntypedAtomic(value);
        case SUM:
            Item sum = null;
            ItemSequence addends = args[0].evaluate(context, true).atomize();
            for (Item addend = addends.nextItem(); addend != null; addend = addends.nextItem()) {
                // untypedAtomic addends are converted to double before adding, as in sum(("1", 2))
                // giving 3.0.
                Item term = addend.getNodeType() == Item.UNTYPED_ATOMIC ? ValueConverter.convert(addend, Item.DOUBLE, null, info) : addend;
                // durations add up from the first one, numbers from 0; other mixes are FORG0006
                try {
                    // For (1, 2.5): the first term gives 0 + 1 = 1, then 1 + 2.5 = 3.5. Durations
                    // start from themselves, because adding an integer 0 to a duration would fail.
                    // An empty input ends with sum still null and returns integer 0.
                    sum = sum != null ? sum.add(info, term) : term instanceof DayTimeDurationValue
                            || term instanceof YearMonthDurationValue ? term : new IntegerValue(0).add(info, term);
                } catch (MinetraXQueryTypeException e) {
                    throw new MinetraXQueryErrorException(info, "FORG0006", e, e.getMessage());
                }
            }
            return sum == null ? new IntegerValue(0) : sum;
        case NUMBER:
            Item number = single(context, 0, true);
            try {
                // A value that cannot become a double gives NaN instead of an error, so
                // number("abc") is NaN.
                return number == null ? new DoubleValue(Double.NaN) : ValueConverter.convert(number, Item.DOUBLE, null, info);
            } catch (MinetraXQueryException e) {
                return new DoubleValue(Double.NaN);
            }
        case SUBSTRING:
            String source = string(context, 0);
            // rounded as fn:round does, which keeps NaN (Math.round makes it 0)
            double start = Math.floor(number(context, 1) + 0.5);
            double end = args.length > 2 ? start + Math.floor(number(context, 2) + 0.5) : Double.POSITIVE_INFINITY;
            StringBuilder result = new StringBuilder();
            int position = 1;
            // Positions count code points, not chars, so a surrogate pair is one position. A NaN
            // start or length makes every comparison false and gives "".
            for (int i = 0; i < source.length(); i += Character.charCount(source.codePointAt(i)), position++)
                if (position >= start && position < end)
                    result.appendCodePoint(source.codePointAt(i));
            return new StringValue(result.toString());
        default:
            // Only UPPER_CASE reaches this branch among the listed codes. The fixed locale keeps
            // the result the same whatever the JVM's default locale is.
            return new StringValue(string(context, 0).toUpperCase(java.util.Locale.ENGLISH));
        }
    }

    private static boolean named(Node node) {
        return node.getNodeType() == Node.ELEMENT_NODE || node.getNodeType() == Node.ATTRIBUTE_NODE;
    }

    /** The argument's single item, or null if it is empty; atomized if asked. */
    private Item single(DynamicContext context, int index, boolean atomize) {
        // Only up to two items are read, just enough to tell one item from more than one.
        ItemSequence values = args[index].evaluate(context, true);
        if (atomize)
            values = values.atomize();
        Item item = values.nextItem();
        if (item != null && values.nextItem() != null)
            throw new MinetraXQueryTypeException(info, "XPTY0004", "Argument " + (index + 1) + " of " + FUNCTIONS[code][0]
                    + " has more than one item");
        return item;
    }

    private Node node(DynamicContext context, int index) {
        Item item = single(context, index, false);
        // A non-node item is a type error, while an empty argument gives null and each caller
        // handles that.
        if (item != null && !item.isNode())
            throw new MinetraXQueryTypeException(info, "XPTY0004", "Argument " + (index + 1) + " of " + FUNCTIONS[code][0]
                    + " is not a node");
        return (Node) item;
    }

    private String string(DynamicContext context, int index) {
        Item item = single(context, index, true);
        // An empty argument reads as "", so contains((), "") is true.
        return item == null ? "" : item.asString();
    }

    private double number(DynamicContext context, int index) {
        Item item = single(context, index, true);
        // An empty argument reads as NaN, which makes substring return "".
        return item == null ? Double.NaN : item.asDouble();
    }
}
