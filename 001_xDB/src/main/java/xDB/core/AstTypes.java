package xDB.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * The node types of the XQuery syntax tree (AstNode). These numbers are a space of their own, apart
 * from the token types of XQueryLexer. The numbers that AstRewriter tests are fixed here; each
 * comment gives the children in order and the attributes the node uses. Names in text are lexical
 * QNames as written: prefixes are resolved when the tree is compiled. Every node carries the line
 * and column it starts at. A missing optional child is left out, so counts differ. The flag values
 * named here are the constants of AstNode.
 */
public final class AstTypes {
    private AstTypes() {
    }

    // Modules and prolog

    /** Children: PROLOG, body. varDecl/positionalVar: the query's context item and position. */
    public static final int MAIN_MODULE = 1;
    /** text: prefix, value: module namespace. Children: PROLOG. varDecl/positionalVar as MAIN_MODULE. */
    public static final int LIBRARY_MODULE = 2;
    /** Children: the declarations in the order written. */
    public static final int PROLOG = 3;
    /** text: prefix, value: namespace URI. */
    public static final int DECL_NAMESPACE = 4;
    /** text: "element" or "function", value: namespace URI. */
    public static final int DECL_DEFAULT_NAMESPACE = 5;
    /**
     * text: the setting, value: its value. Settings: boundary-space, default-collation, base-uri,
     * construction, ordering, default-order ("greatest"/"least"), copy-namespaces ("preserve,inherit"
     * and so on), revalidation.
     */
    public static final int DECL_SETTER = 6;
    /** text: prefix or null, value: target namespace; flags: DEFAULT_ELEMENT. Children: STRING_LITERAL location hints. */
    public static final int IMPORT_SCHEMA = 9;
    /** text: prefix or null, value: module namespace. Children: STRING_LITERAL location hints. */
    public static final int IMPORT_MODULE = 10;
    /** varDecl: the variable (its type in varDecl.type); flags: EXTERNAL. Children: the initializer unless external. */
    public static final int DECL_VARIABLE = 11;
    /**
     * text: function name; flags: EXTERNAL, UPDATING. Children: PARAM..., then the return
     * SEQUENCE_TYPE if declared, then the body unless external.
     */
    public static final int DECL_FUNCTION = 12;
    /** varDecl: the parameter (its type in varDecl.type). */
    public static final int PARAM = 13;
    /** text: option name, value: option string. */
    public static final int DECL_OPTION = 14;
    /** text: version, value: encoding or null. First child of PROLOG when written. */
    public static final int DECL_VERSION = 15;

    // FLWOR, quantified, conditional

    /** Comma expression; no children for (). */
    public static final int SEQUENCE = 16;
    /** Children: condition, then, else. */
    public static final int IF = 17;
    /** varDecl: the variable. Children: range expression, then the next SOME or the satisfies expression. */
    public static final int SOME = 18;
    /** As SOME. */
    public static final int EVERY = 19;
    /** Children: operand, CASE..., DEFAULT. */
    public static final int TYPESWITCH = 20;
    /** varDecl: the case variable or null. Children: SEQUENCE_TYPE, return expression. */
    public static final int CASE = 21;
    /** varDecl: the variable or null. Children: return expression. */
    public static final int DEFAULT = 22;
    /** The end of a FLWOR clause chain. Children: the return expression. */
    public static final int RETURN = 23;
    /** orderFlags: DESCENDING, EMPTY_GREATEST, EMPTY_LEAST. Children: key, then the collation STRING_LITERAL if written. */
    public static final int ORDER_SPEC = 25;
    /** varDecl: the variable, positionalVar: the "at" variable or null. Children: binding expression, next clause or RETURN. */
    public static final int FOR = 71;
    /** varDecl: the variable. Children: binding expression, next clause or RETURN. */
    public static final int LET = 76;
    /** Children: condition, next clause or RETURN. */
    public static final int WHERE = 78;
    /**
     * sorted: true for "stable order by", so that AstRewriter keeps the clauses in their order.
     * Children: the clause chain (FOR or LET first), ORDER_SPEC...
     */
    public static final int ORDER_BY = 80;

    // Operators (binary ones: children left, right)

    /** Children: two or more operands. */
    public static final int AND_EXPR = 109;
    /** Children: two or more operands. */
    public static final int OR_EXPR = 110;
    /** General comparisons =, !=, <, <=, >, >=. */
    public static final int GENERAL_EQ = 34, GENERAL_NE = 111, GENERAL_LT = 112, GENERAL_LE = 113, GENERAL_GT = 114, GENERAL_GE = 115;
    /** Value comparisons eq, ne, lt, le, gt, ge. */
    public static final int VALUE_EQ = 116, VALUE_NE = 117, VALUE_LT = 118, VALUE_LE = 119, VALUE_GT = 120, VALUE_GE = 121;
    /** Node comparisons is, <<, >>. */
    public static final int NODE_IS = 122, NODE_PRECEDES = 123, NODE_FOLLOWS = 125;
    public static final int RANGE = 126;
    public static final int ADD = 127, SUBTRACT = 128, TIMES = 129, DIVIDE = 130, IDIVIDE = 131, MODULO = 132;
    public static final int UNION = 133, INTERSECT = 134, EXCEPT = 135;
    /** Children: operand, SEQUENCE_TYPE. */
    public static final int INSTANCE_OF = 136, TREAT_AS = 137;
    /** Children: operand, SEQUENCE_TYPE of one TYPE_ATOMIC, occurrence ONE or ZERO_OR_ONE. */
    public static final int CASTABLE_AS = 138, CAST_AS = 139;
    /** Children: operand. */
    public static final int NEGATE = 140, UNARY_PLUS = 141;
    /** flags: LAX or STRICT (neither: strict). Children: operand. */
    public static final int VALIDATE = 142;
    /** text: pragma name, value: pragma content. Children: the expression, if written. */
    public static final int EXTENSION = 143;
    /** Children: operand. */
    public static final int ORDERED = 144, UNORDERED = 145;

    // Paths

    /**
     * E1/E2 where E2 is not a bare axis step. varDecl/positionalVar: the focus (item and position)
     * E2 is evaluated with. Children: E1, E2.
     */
    public static final int PATH = 7;
    /**
     * E[P]. varDecl/positionalVar: the focus P is evaluated with. Children: E, P. Positions count in
     * reverse document order when E is a step on a reverse axis.
     */
    public static final int FILTER = 8;
    /** The root of the context node (a leading "/"). Children: VARREF of the focus. */
    public static final int ROOT = 146;
    /**
     * Axis steps with the node() test: the nodes on the axis from each node of the input, in
     * document order without duplicates. Children: the input; a first step's input is the VARREF of
     * the focus. 155, 156, 159, 160 and 161 are the reverse axes.
     */
    public static final int AXIS_DESCENDANT_OR_SELF = 150, AXIS_CHILD = 151, AXIS_DESCENDANT = 152, AXIS_ATTRIBUTE = 153, AXIS_SELF = 154,
            AXIS_PARENT = 155, AXIS_ANCESTOR = 156, AXIS_FOLLOWING_SIBLING = 157, AXIS_FOLLOWING = 158, AXIS_PRECEDING_SIBLING = 159,
            AXIS_PRECEDING = 160, AXIS_ANCESTOR_OR_SELF = 161;
    /** text: QName. Children: axis node. */
    public static final int NAME_TEST = 162;
    /** text: "*", "prefix:*" or "*:local". Children: axis node. */
    public static final int WILDCARD_TEST = 163;
    /** Children: axis node, item type node (not TYPE_NODE: node() is the bare axis). */
    public static final int KIND_TEST = 164;

    // Primary expressions

    /** varDecl: the variable, or the focus for the context item (named "."), it refers to. */
    public static final int VARREF = 166;
    /** text: the value, references resolved. */
    public static final int STRING_LITERAL = 167;
    /** text: the literal as written. */
    public static final int INTEGER_LITERAL = 168, DECIMAL_LITERAL = 169, DOUBLE_LITERAL = 170;
    /** text: function name. varDecl/positionalVar: the focus at the call. Children: arguments. */
    public static final int FUNCTION_CALL = 171;

    // Constructors

    /** Direct element. text: QName. Children: NAMESPACE_ATTR and ATTRIBUTE in order, then the content. */
    public static final int ELEMENT = 172;
    /** Direct attribute. text: QName. Children: TEXT and ENCLOSED parts of the value. */
    public static final int ATTRIBUTE = 173;
    /** A namespace declaration attribute. text: prefix ("" for xmlns), value: URI. */
    public static final int NAMESPACE_ATTR = 174;
    /** text: characters; flags: BOUNDARY when it is boundary whitespace. */
    public static final int TEXT = 175;
    /** text: the section's characters. */
    public static final int CDATA_SECTION = 176;
    /** Children: the enclosed expression. */
    public static final int ENCLOSED = 177;
    /** text: content. */
    public static final int DIRECT_COMMENT = 178;
    /** text: target, value: content. */
    public static final int DIRECT_PI = 179;
    /** Children: content. */
    public static final int COMPUTED_DOCUMENT = 180;
    /** text: QName, or null with the name expression as first child. Then the content, if written. */
    public static final int COMPUTED_ELEMENT = 181, COMPUTED_ATTRIBUTE = 182;
    /** Children: content. */
    public static final int COMPUTED_TEXT = 183, COMPUTED_COMMENT = 184;
    /** text: target, or null with the target expression as first child. Then the content, if written. */
    public static final int COMPUTED_PI = 185;

    // Updates

    /** flags: INTO, INTO_FIRST, INTO_LAST, BEFORE or AFTER. Children: source, target. */
    public static final int INSERT = 186;
    /** Children: target. */
    public static final int DELETE = 187;
    /** flags: VALUE_OF. Children: target, replacement. */
    public static final int REPLACE = 188;
    /** Children: target, new name. */
    public static final int RENAME = 189;

    // Types

    /** flags: occurrence (ONE, ZERO_OR_ONE, ZERO_OR_MORE, ONE_OR_MORE). Children: the item type; none for empty-sequence(). */
    public static final int SEQUENCE_TYPE = 190;
    /** text: type QName. */
    public static final int TYPE_ATOMIC = 191;
    public static final int TYPE_ITEM = 192, TYPE_NODE = 193;
    /** text: name, "*" or null; value: type name or null; flags: NILLABLE. */
    public static final int TYPE_ELEMENT = 194, TYPE_ATTRIBUTE = 195;
    /** text: name. */
    public static final int TYPE_SCHEMA_ELEMENT = 196, TYPE_SCHEMA_ATTRIBUTE = 197;
    /** Children: TYPE_ELEMENT or TYPE_SCHEMA_ELEMENT, if written. */
    public static final int TYPE_DOCUMENT = 198;
    public static final int TYPE_TEXT = 199, TYPE_COMMENT = 200;
    /** text: target or null. */
    public static final int TYPE_PI = 201;

    // XQuery Full Text

    /** E contains text S. Children: E, the selection (FT_WORDS or FT_MILD_NOT). */
    public static final int FT_CONTAINS = 202;
    /**
     * Search words. flags: the any/all option + 1 (FTOptions.ANY ... PHRASE), 0 when not written.
     * Children: the words (STRING_LITERAL or an expression), then FT_OPTION...
     */
    public static final int FT_WORDS = 203;
    /** S not in N1 not in N2 ... Children: S, N1, N2, ..., then FT_OPTION... */
    public static final int FT_MILD_NOT = 204;
    /**
     * A match option or positional filter. text: "wildcards", "no wildcards", "ordered" or
     * "distance"; for distance, value: "exactly", "least", "most" or "from", children: the bound(s).
     */
    public static final int FT_OPTION = 205;

    private static final Map<Integer, String> NAMES = new HashMap<Integer, String>();

    static {
        for (Field field : AstTypes.class.getFields()) {
            try {
                if (Modifier.isStatic(field.getModifiers()))
                    NAMES.put(field.getInt(null), field.getName());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Returns the constant's name of a node type, for printing trees. */
    public static String nameOf(int type) {
        String name = NAMES.get(type);
        return name != null ? name : String.valueOf(type);
    }
}
