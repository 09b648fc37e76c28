/*
 * Turns pointer and expression text into evaluation objects. The static parse splits a pointer
 * into parts by scheme. An XPathParser instance tokenizes its text up front into a chain of tokens
 * behind a dummy head, then parses it by recursive descent: from chain over the operator levels,
 * down through unary, path and primary, to the step methods. All these methods share the cursor
 * token, the names list and the contextDependent map; every node gets its type through typed.
 * Whether a predicate depends on the context decides which filter class wraps it. The cursor is
 * never reset, so parseExpression reads the chain once.
 */
package xDB.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The parser of XPointers (XPointer Framework: a shorthand pointer, or scheme parts xmlns(),
 * element() and xpointer()) and of the XPath 1.0 expressions in them. An expression becomes a
 * tree of the XPath 1.0 engine's classes: steps (the specialised axes, AxisIterator for the rest)
 * joined by MergedPathExpression, predicates, operator chains and the core functions. The tokens
 * are Token2s, linked in the order they are read. A syntax error is XPathException 1.
 */
public class XPathParser {

    /**
     * The values matter: isOperandStart tests the ranges SLASH..DSLASH, PIPE..GE and from AND up,
     * so renumbering changes which tokens expect an operand after them.
     */
    static final int EOF = 0, NUMBER = 1, LITERAL = 2, NAME = 3, STAR = 4, SLASH = 5, DSLASH = 6, LBRACKET = 7,
            RBRACKET = 8, LPAREN = 9, RPAREN = 10, AT = 11, DOT = 12, DDOT = 13, COMMA = 14, PIPE = 15, PLUS = 16,
            MINUS = 17, EQ = 18, NE = 19, LT = 20, LE = 21, GT = 22, GE = 23, DCOLON = 24, DOLLAR = 25, AND = 26,
            OR = 27, DIV = 28, MOD = 29, MULTIPLY = 30;

    /**
     * A name's index is the axis number that parseStep stores and that add compares with the Axis
     * constants, so the order has to follow them; the lookup starts at 1 and skips index 0.
     */
    private static final String[] AXES = { null, "child", "descendant", "parent", "ancestor", "following-sibling",
            "preceding-sibling", "following", "preceding", "attribute", "namespace", "self", "descendant-or-self",
            "ancestor-or-self" };

    private final String text;

    /** The token read last; its next is the one to read. */
    private Token2 token;

    /** The names of the expression, whose prefixes are resolved when it runs. */
    final List<QualifiedName> names = new ArrayList<QualifiedName>();

    /** The expressions whose value depends on the context. */
    private final Map<BaseFactory, Boolean> contextDependent = new IdentityHashMap<BaseFactory, Boolean>();

    /**
     * The whole text is tokenized here, so an unterminated literal or an unknown character throws
     * from the constructor; token starts at the dummy head, whose next is the first real token.
     */
    XPathParser(String text) {
        this.text = text;
        Token2 head = new Token2();
        tokenize(head);
        token = head;
    }

    /**
     * Parses an XPointer into its parts in order: XPathQuery (xpointer()), PathStep
     * (element() with a child sequence), PathFilter (a shorthand pointer, element() with a name
     * only) and NamespaceDeclaration (xmlns()). Parts of other schemes are left out.
     */
    public static ArrayList<Object> parse(String pointer) throws XPathException {
        ArrayList<Object> parts = new ArrayList<Object>();
        // A pointer that is a single NCName, such as "intro", is a shorthand pointer.
        String s = pointer.trim();
        if (isNCName(s)) {
            parts.add(new PathFilter(s));
            return parts;
        }
        int i = 0;
        // Each pass reads one scheme(data) part; "xmlns(a=urn:x) xpointer(//a:b)" yields a
        // NamespaceDeclaration, then an XPathQuery of "//a:b".
        while (i < s.length()) {
            int open = s.indexOf('(', i);
            if (open < 0)
                throw syntaxError(pointer, i, "a pointer part");
            String scheme = s.substring(i, open).trim();
            StringBuilder data = new StringBuilder();
            int depth = 1, j = open + 1;
            for (; j < s.length() && depth > 0; j++) {
                char c = s.charAt(j);
                // A circumflex escapes '(', ')' or '^': the escaped character goes into the data
                // without changing the depth. Unescaped nested parentheses are kept and counted.
                if (c == '^' && j + 1 < s.length() && "()^".indexOf(s.charAt(j + 1)) >= 0)
                    c = s.charAt(++j);
                else if (c == '(')
                    depth++;
                else if (c == ')' && --depth == 0)
                    break;
                data.append(c);
            }
            // A depth above zero means the text ended before the closing parenthesis; the error
            // column is the start of the part.
            if (depth > 0 || !isQName(scheme))
                throw syntaxError(pointer, i, "a pointer part");
            parts.addAll(part(scheme, data.toString()));
            // j is on the closing parenthesis, so the next part starts just after it.
            i = j + 1;
            while (i < s.length() && Character.isWhitespace(s.charAt(i)))
                i++;
        }
        return parts;
    }

    private static List<Object> part(String scheme, String data) {
        List<Object> parts = new ArrayList<Object>();
        if (scheme.equals("xpointer"))
            parts.add(new XPathQuery(data));
        else if (scheme.equals("xmlns")) {
            int eq = data.indexOf('=');
            // The prefix before the first '=' must be an NCName; the namespace after it is only
            // trimmed.
            if (eq < 0 || !isNCName(data.substring(0, eq).trim()))
                throw syntaxError(data, 0, "prefix=namespace");
            parts.add(new NamespaceDeclaration(data.substring(0, eq).trim(), data.substring(eq + 1).trim()));
        } else if (scheme.equals("element")) {
            // The -1 limit keeps empty pieces, so "intro/" and "/1//2" fail the index check;
            // "intro/2/3" gives id intro with indexes 2 and 3, and "/1" gives no id with index 1.
            String[] steps = data.trim().split("/", -1);
            IntList indexes = new IntList();
            for (int k = 1; k < steps.length; k++) {
                if (!steps[k].matches("[1-9][0-9]*"))
                    throw syntaxError(data, 0, "a child sequence");
                indexes.add(Integer.valueOf(steps[k]));
            }
            String id = steps[0].isEmpty() ? null : steps[0];
            // An element pointer needs an id, an index or both; a bare "intro" becomes a
            // PathFilter.
            if (id != null && !isNCName(id) || id == null && indexes.isEmpty())
                throw syntaxError(data, 0, "an element pointer");
            parts.add(indexes.isEmpty() ? new PathFilter(id) : new PathStep(id, indexes));
        }
        return parts;
    }

    static boolean isNCName(String s) {
        // The first character must be a letter (Character.isLetter accepts any Unicode letter) or
        // '_'. The rest must be letters, digits, '.', '-' or '_'; an empty string is no name.
        if (s.isEmpty() || !(Character.isLetter(s.charAt(0)) || s.charAt(0) == '_'))
            return false;
        for (int i = 1; i < s.length(); i++)
            if (!isNameChar(s.charAt(i)))
                return false;
        return true;
    }

    private static boolean isQName(String s) {
        int colon = s.indexOf(':');
        // Only the first colon splits, so "a:b:c" fails because "b:c" holds a colon.
        return colon < 0 ? isNCName(s) : isNCName(s.substring(0, colon)) && isNCName(s.substring(colon + 1));
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_';
    }

    private static XPathException syntaxError(String text, int column, String expected) {
        // The column comes in 0-based and is reported 1-based; the exception is returned rather
        // than thrown, so callers write throw.
        return new XPathException(1, "SYNTAX ERROR", "expected " + expected + " at column " + (column + 1) + " of " + text);
    }

    /* ------------------------------------------------------------------
     *  Tokens
     * ------------------------------------------------------------------ */

    private void tokenize(Token2 head) {
        Token2 last = head;
        int i = 0;
        while (true) {
            // Each pass skips whitespace and reads one token; the chain always ends with an EOF
            // token.
            while (i < text.length() && Character.isWhitespace(text.charAt(i)))
                i++;
            int begin = i, kind;
            if (i >= text.length())
                kind = EOF;
            else {
                char c = text.charAt(i), d = i + 1 < text.length() ? text.charAt(i + 1) : 0;
                // operand says whether the previous token leaves an operand to come. In "a * b"
                // the star follows a NAME and is MULTIPLY; in "child::*" it follows DCOLON and is
                // STAR. Likewise, "and" right after '/' is read as a name.
                boolean operand = last == head || isOperandStart(last.kind);
                if (c == '"' || c == '\'') {
                    // A literal runs to the next matching quote, with no escapes inside; its image
                    // keeps the quotes.
                    int end = text.indexOf(c, i + 1);
                    if (end < 0)
                        throw syntaxError(text, i, "the end of the literal");
                    i = end + 1;
                    kind = LITERAL;
                } else if (Character.isDigit(c) || c == '.' && Character.isDigit(d)) {
                    while (i < text.length() && Character.isDigit(text.charAt(i)))
                        i++;
                    if (i < text.length() && text.charAt(i) == '.')
                        for (i++; i < text.length() && Character.isDigit(text.charAt(i));)
                            i++;
                    kind = NUMBER;
                } else if (Character.isLetter(c) || c == '_') {
                    // '-' and '.' are name characters, so "a-b" is one name while "a - b" is three
                    // tokens.
                    while (i < text.length() && isNameChar(text.charAt(i)))
                        i++;
                    // A single colon joins a prefix with a local part or '*' into one NAME, as in
                    // "x:y" or "x:*". "child::x" stays NAME, DCOLON, NAME because a double colon
                    // is left alone.
                    if (i + 1 < text.length() && text.charAt(i) == ':' && text.charAt(i + 1) != ':') {
                        i++;
                        if (text.charAt(i) == '*')
                            i++;
                        else
                            while (i < text.length() && isNameChar(text.charAt(i)))
                                i++;
                    }
                    String name = text.substring(begin, i);
                    kind = NAME;
                    if (!operand && name.equals("and"))
                        kind = AND;
                    else if (!operand && name.equals("or"))
                        kind = OR;
                    else if (!operand && name.equals("div"))
                        kind = DIV;
                    else if (!operand && name.equals("mod"))
                        kind = MOD;
                } else {
                    String two = text.substring(i, Math.min(i + 2, text.length()));
                    // Two-character operators are tried first; otherwise i steps back by one, so a
                    // single character is taken.
                    i += 2;
                    if (two.equals("//")) kind = DSLASH;
                    else if (two.equals("..")) kind = DDOT;
                    else if (two.equals("::")) kind = DCOLON;
                    else if (two.equals("!=")) kind = NE;
                    else if (two.equals("<=")) kind = LE;
                    else if (two.equals(">=")) kind = GE;
                    else {
                        i--;
                        // The character's position in this string picks the kind from the array
                        // below, which follows the same order; '*' also depends on operand.
                        int at = "/[]()@.,|+-=<>$*".indexOf(c);
                        if (at < 0)
                            throw syntaxError(text, begin, "a token");
                        kind = new int[] { SLASH, LBRACKET, RBRACKET, LPAREN, RPAREN, AT, DOT, COMMA, PIPE, PLUS,
                                MINUS, EQ, LT, GT, DOLLAR, operand ? STAR : MULTIPLY }[at];
                    }
                }
            }
            // The image is the raw text and columns are 1-based, with endColumn on the last
            // character; the EOF token has an empty image and begins one column after the text.
            Token2 t = Token2.newToken(kind, text.substring(begin, i));
            t.beginLine = t.endLine = 1;
            t.beginColumn = begin + 1;
            t.endColumn = i;
            last.next = t;
            last = t;
            if (kind == EOF)
                return;
        }
    }

    /** Whether an operand comes after a token of this kind (so * and and/or/div/mod are names). */
    private static boolean isOperandStart(int kind) {
        // After a NAME, NUMBER, LITERAL, STAR, ']', ')', '.', '..' or '$', an operator is expected
        // instead.
        return kind == AT || kind == DCOLON || kind == LPAREN || kind == LBRACKET || kind == COMMA
                || kind >= SLASH && kind <= DSLASH || kind >= PIPE && kind <= GE || kind >= AND;
    }

    private int peek(int ahead) {
        // peek(1) is the next unread token and peek(0) the last one read. There is no bounds
        // check, so peek(2) is only used after peek(1) found a NAME, and a NAME always has a token
        // after it.
        Token2 t = token;
        for (int i = 0; i < ahead; i++)
            t = t.next;
        return t.kind;
    }

    private Token2 consume(int kind, String expected) {
        // The error column is where the unexpected token begins; the consumed token is returned so
        // callers can read its image.
        if (token.next.kind != kind)
            throw syntaxError(text, token.next.beginColumn - 1, expected);
        return token = token.next;
    }

    private boolean accept(int kind) {
        if (token.next.kind != kind)
            return false;
        token = token.next;
        return true;
    }

    /* ------------------------------------------------------------------
     *  Expressions
     * ------------------------------------------------------------------ */

    /** The whole text as one expression. */
    BaseFactory parseExpression() {
        BaseFactory e = expr();
        // Requiring EOF makes leftover text an error: "a b" fails at b.
        consume(EOF, "the end of the expression");
        return e;
    }

    private BaseFactory typed(BaseFactory e, int type, boolean dependent) {
        e.setType((short) type);
        // The map compares keys by identity, so only this very node is marked, not one that is
        // merely equal.
        if (dependent)
            contextDependent.put(e, Boolean.TRUE);
        return e;
    }

    private boolean dependent(BaseFactory e) {
        return contextDependent.containsKey(e);
    }

    private BaseFactory expr() {
        return chain(0);
    }

    /** Operator levels: or, and, equality, relational, additive, multiplicative. */
    private static final int[][] LEVELS = { { OR }, { AND }, { EQ, NE }, { LT, LE, GT, GE }, { PLUS, MINUS },
            { MULTIPLY, DIV, MOD } };

    private BaseFactory chain(int level) {
        // Precedence climbing: each level parses its operands one level deeper, and level
        // LEVELS.length means unary.
        BaseFactory first = level == LEVELS.length ? unary() : chain(level + 1);
        if (level == LEVELS.length)
            return first;
        // Operands and operators go into one flat left-to-right list: "1+2-3" becomes 1, PLUS, 2,
        // MINUS, 3 in a single OperatorChainExpression.
        IntList operands = new IntList();
        operands.add(first);
        boolean dependent = dependent(first);
        while (true) {
            int kind = peek(1), found = -1;
            for (int k : LEVELS[level])
                if (k == kind)
                    found = k;
            if (found < 0)
                break;
            // Moves the cursor onto the operator, so that chain(level + 1) starts at the right
            // operand.
            token = token.next;
            operands.add(operator(found));
            BaseFactory next = chain(level + 1);
            dependent |= dependent(next);
            operands.add(next);
        }
        // A lone operand is passed on unchanged and keeps its own type.
        if (operands.size() == 1)
            return first;
        // The or, and, equality and relational levels give type 2, the additive and multiplicative
        // levels type 4; the chain depends on the context if any operand does.
        return typed(new OperatorChainExpression(operands), level < 4 ? 2 : 4, dependent);
    }

    private static Operator operator(int kind) {
        // EQ and NE have classes of their own; only kinds listed in LEVELS get here, so the
        // default case is MOD.
        switch (kind) {
        case EQ: return new BinaryValueOperation();
        case NE: return new NotEqualOperator();
        case OR: return new Operator(Operator.OR);
        case AND: return new Operator(Operator.AND);
        case LT: return new Operator(Operator.LT);
        case LE: return new Operator(Operator.LE);
        case GT: return new Operator(Operator.GT);
        case GE: return new Operator(Operator.GE);
        case PLUS: return new Operator(Operator.PLUS);
        case MINUS: return new Operator(Operator.MINUS);
        case MULTIPLY: return new Operator(Operator.MULTIPLY);
        case DIV: return new Operator(Operator.DIV);
        default: return new Operator(Operator.MOD);
        }
    }

    private BaseFactory unary() {
        // A minus here is unary and may repeat: "--1" nests two NegateExpressions around the
        // number.
        if (accept(MINUS)) {
            BaseFactory operand = unary();
            return typed(new NegateExpression(operand), 4, dependent(operand));
        }
        BaseFactory first = path();
        // The union sits inside the operand of a unary minus, so "-a|b" negates the whole union; a
        // union is always typed 1 and marked context-dependent.
        if (peek(1) != PIPE)
            return first;
        IntList operands = new IntList();
        operands.add(first);
        while (accept(PIPE))
            operands.add(path());
        return typed(new UnionExpression(operands), 1, true);
    }

    private boolean startsLocationPath() {
        int kind = peek(1);
        if (kind == SLASH || kind == DSLASH || kind == DOT || kind == DDOT || kind == AT || kind == STAR)
            return true;
        if (kind != NAME)
            return false;
        // A name followed by '(' is a function call unless it is a node type test: "text()" starts
        // a path, "count(x)" does not. A name followed by '::' starts a path.
        if (peek(2) != LPAREN)
            return true;
        String name = token.next.image;
        return name.equals("node") || name.equals("text") || name.equals("comment")
                || name.equals("processing-instruction");
    }

    private BaseFactory path() {
        // The input is either a location path or a filter expression; a filter expression is a
        // primary with predicates, followed by optional steps, as in "(a|b)[1]/c".
        if (startsLocationPath())
            return typed(new NodeSetExpression(locationPath()), 1, true);
        BaseFactory e = primary();
        while (peek(1) == LBRACKET) {
            BaseFactory predicate = predicate();
            // Each predicate wraps the expression built so far; the last argument is true when the
            // predicate does not depend on the context.
            e = typed(new PredicateExpression(predicate, e, predicate.getType(), !dependent(predicate)), 1, true);
        }
        if (peek(1) != SLASH && peek(1) != DSLASH)
            return e;
        IntList operand = new IntList();
        operand.add(e);
        List<NodeIterator2> steps = new ArrayList<NodeIterator2>();
        List<Boolean> childLike = new ArrayList<Boolean>();
        // The filter result becomes the first step and is flagged as not child-like, so join
        // passes false as the ordered flag for every join of this path.
        steps.add(new UnionNodeSet(operand));
        childLike.add(Boolean.FALSE);
        nextSteps(steps, childLike);
        return typed(new NodeSetExpression(join(steps, childLike)), 1, true);
    }

    private BaseFactory predicate() {
        consume(LBRACKET, "[");
        BaseFactory e = expr();
        consume(RBRACKET, "]");
        return e;
    }

    private BaseFactory primary() {
        Token2 t = token.next;
        // A NAME reaches here only when '(' follows and it is not a node type test, so it is a
        // function call.
        switch (t.kind) {
        case LPAREN:
            // A parenthesised expression returns the inner node itself, with no wrapper of its
            // own.
            token = t;
            BaseFactory e = expr();
            consume(RPAREN, ")");
            return e;
        case LITERAL:
            token = t;
            // The quotes that the tokenizer kept are cut off here.
            return typed(new StringLiteral(t.image.substring(1, t.image.length() - 1)), 3, false);
        case NUMBER:
            token = t;
            return typed(new DoubleLiteral(Double.parseDouble(t.image)), 4, false);
        case NAME:
            return functionCall();
        default:
            throw syntaxError(text, t.beginColumn - 1, "an expression");
        }
    }

    private BaseFactory functionCall() {
        String name = consume(NAME, "a function name").image;
        consume(LPAREN, "(");
        List<BaseFactory> args = new ArrayList<BaseFactory>();
        boolean dependent = false;
        if (!accept(RPAREN)) {
            do {
                BaseFactory arg = expr();
                dependent |= dependent(arg);
                args.add(arg);
            } while (accept(COMMA));
            consume(RPAREN, ")");
        }
        int n = args.size();
        // Missing arguments are null, so string() builds StringValueExpr(null).
        BaseFactory a = n > 0 ? args.get(0) : null, b = n > 1 ? args.get(1) : null;
        // Core functions are chosen by name and argument count. position() and last() always
        // depend on the context, and so do string(), name() and namespace-uri() with no argument,
        // since n == 0 forces the flag.
        if (name.equals("position") && n == 0)
            return typed(new ConfigurableFactory(), 4, true);
        if (name.equals("last") && n == 0)
            return typed(new SizedCollectionFactory(), 4, true);
        if (name.equals("boolean") && n == 1)
            return typed(new BooleanResultExpression(a), 2, dependent);
        if (name.equals("not") && n == 1)
            return typed(new NotExpression(a), 2, dependent);
        if (name.equals("string") && n <= 1)
            return typed(new StringValueExpr(a), 3, dependent || n == 0);
        if (name.equals("starts-with") && n == 2)
            return typed(new StartsWithExpression(a, b), 2, dependent);
        if (name.equals("substring-before") && n == 2)
            return typed(new SubstringBeforeFunction(a, b), 3, dependent);
        if (name.equals("name") && n <= 1)
            return typed(new NodeNameExpression(a), 3, dependent || n == 0);
        if (name.equals("namespace-uri") && n <= 1)
            return typed(new NamespaceUriFunction2(a), 3, dependent || n == 0);
        // A core name with any other argument count is an error, for example "not()" or "name(a,
        // b)".
        if (name.matches("position|last|boolean|not|string|starts-with|substring-before|name|namespace-uri"))
            throw new XPathException(1, "SYNTAX ERROR", "wrong number of arguments of " + name + " in " + text);
        IntList list = new IntList();
        list.addAll(args);
        // Any other name, such as "concat", becomes an ExternalMethodExpr, typed 5 and always
        // context-dependent.
        return typed(new ExternalMethodExpr(name, list), 5, true);
    }

    /* ------------------------------------------------------------------
     *  Location paths
     * ------------------------------------------------------------------ */

    /** The steps that follow '/' (a step) or '//' (descendant-or-self, then a step). */
    private void nextSteps(List<NodeIterator2> steps, List<Boolean> childLike) {
        while (peek(1) == SLASH || peek(1) == DSLASH) {
            // '//' adds a descendant-or-self::node() step before the step that follows; '/' is
            // only consumed.
            if (accept(DSLASH)) {
                steps.add(new AxisIterator(Axis.DESCENDANT_OR_SELF, AxisIterator.ANY, null, null));
                childLike.add(Boolean.FALSE);
            } else
                token = token.next;
            step(steps, childLike);
        }
    }

    private NodeIterator2 locationPath() {
        List<NodeIterator2> steps = new ArrayList<NodeIterator2>();
        List<Boolean> childLike = new ArrayList<Boolean>();
        int kind = peek(1);
        // The path is absolute when it starts with '/' or '//', and it is then wrapped in
        // ContextPathExpression.
        boolean absolute = kind == SLASH || kind == DSLASH;
        if (accept(SLASH)) {
            int next = peek(1);
            // A '/' followed by nothing that starts a step, as in "/" alone or "/ | a", gives just
            // a self::node() step under ContextPathExpression.
            if (next != DOT && next != DDOT && next != AT && next != STAR && next != NAME)
                return new ContextPathExpression(new AxisIterator(Axis.SELF, AxisIterator.ANY, null, null));
        } else if (accept(DSLASH)) {
            Step first = parseStep();
            if (first.axis == Axis.CHILD && first.kind == AxisIterator.NAME && first.predicates.isEmpty()
                    && (first.name == null || first.name.getLocalPart() != null)) {
                steps.add(first.name == null ? new ElementIterator2() : new ElementIterator(first.name));
                childLike.add(Boolean.FALSE);
            } else {
                steps.add(new AxisIterator(Axis.DESCENDANT_OR_SELF, AxisIterator.ANY, null, null));
                childLike.add(Boolean.FALSE);
                add(first, steps, childLike);
            }
        }
        // steps is still empty for a relative path and after a single '/', so the first step is
        // read here; after '//' it was already read above.
        if (steps.isEmpty())
            step(steps, childLike);
        nextSteps(steps, childLike);
        NodeIterator2 path = join(steps, childLike);
        return absolute ? new ContextPathExpression(path) : path;
    }

    /**
     * The steps joined left to right. The joins keep document order (each node once) while the first
     * step gives no node inside another (flags[0]) and each later step is child-like (flags[i]:
     * child, attribute, namespace or self).
     */
    private static NodeIterator2 join(List<NodeIterator2> steps, List<Boolean> childLike) {
        NodeIterator2 path = steps.get(0);
        boolean ordered = childLike.get(0);
        for (int i = 1; i < steps.size(); i++) {
            // Once one step is not child-like, every later join is unordered: "a/b/c" joins
            // ordered throughout, while "a//b/c" is unordered from the descendant-or-self step on.
            ordered = ordered && childLike.get(i);
            path = new MergedPathExpression(path, steps.get(i), ordered);
        }
        return path;
    }

    private static final class Step {
        /**
         * A parsed step before it becomes an iterator: name null means '*', a name with a null
         * local part means 'p:*', and target is set only by processing-instruction with a literal.
         */
        int axis = Axis.CHILD;
        short kind = AxisIterator.NAME;
        QualifiedName name;
        String target;
        final List<BaseFactory> predicates = new ArrayList<BaseFactory>();
    }

    private void step(List<NodeIterator2> steps, List<Boolean> childLike) {
        add(parseStep(), steps, childLike);
    }

    private Step parseStep() {
        Step s = new Step();
        // '.' and '..' stand for self::node() and parent::node() and return at once, before the
        // predicate loop.
        if (accept(DOT)) {
            s.axis = Axis.SELF;
            s.kind = AxisIterator.ANY;
            return s;
        }
        if (accept(DDOT)) {
            s.axis = Axis.PARENT;
            s.kind = AxisIterator.ANY;
            return s;
        }
        if (accept(AT))
            s.axis = Axis.ATTRIBUTE;
        else if (peek(1) == NAME && peek(2) == DCOLON) {
            String axis = consume(NAME, "an axis").image;
            s.axis = -1;
            for (int i = 1; i < AXES.length; i++)
                if (AXES[i].equals(axis))
                    s.axis = i;
            if (s.axis < 0)
                throw new XPathException(1, "SYNTAX ERROR", "unknown axis " + axis + " in " + text);
            // Skips the DCOLON that peek(2) found.
            token = token.next;
        }
        if (accept(STAR))
            s.name = null;
        else {
            String name = consume(NAME, "a node test").image;
            if (accept(LPAREN)) {
                if (name.equals("node"))
                    s.kind = AxisIterator.ANY;
                else if (name.equals("text"))
                    s.kind = AxisIterator.TEXT;
                else if (name.equals("comment"))
                    s.kind = AxisIterator.COMMENT;
                else if (name.equals("processing-instruction")) {
                    s.kind = AxisIterator.PI;
                    // processing-instruction() takes an optional literal; target is the literal
                    // token's image.
                    if (accept(LITERAL))
                        s.target = token.image;
                } else
                    throw syntaxError(text, token.beginColumn - 1, "a node test");
                consume(RPAREN, ")");
            } else {
                int colon = name.indexOf(':');
                String local = name.substring(colon + 1);
                // For "p:a" the prefix is p and the local part a; for "p:*" the local part is
                // null. Every such name is added to names for prefix resolution.
                s.name = new QualifiedName(colon < 0 ? null : name.substring(0, colon), local.equals("*") ? null : local);
                names.add(s.name);
            }
        }
        // Predicates are collected in source order, and add applies them in that order.
        while (peek(1) == LBRACKET)
            s.predicates.add(predicate());
        return s;
    }

    /** The step as the most specific axis class that does it, with its predicates. */
    private void add(Step s, List<NodeIterator2> steps, List<Boolean> childLike) {
        // anyName is true only for '*'. A 'p:*' test is neither anyName nor fullName, so no case
        // of the switch picks a class for it and it falls back to AxisIterator.
        boolean anyName = s.kind == AxisIterator.NAME && s.name == null;
        boolean fullName = s.kind == AxisIterator.NAME && s.name != null && s.name.getLocalPart() != null;
        boolean noName = s.kind == AxisIterator.TEXT || s.kind == AxisIterator.COMMENT || s.kind == AxisIterator.PI;
        // type is 1 for '*' and the node test kind otherwise; it only reaches
        // TypedPrecedingSiblingIterator and FilteredNodeIterator.
        short type = anyName ? 1 : s.kind;
        NodeIterator2 it = null;
        // Picks a specialised class for some axis and test pairs: child::a gives
        // NamedElementIterator, descendant::node() ChildNodeIterator, ancestor::a
        // ReversedElementIterator, attribute::text() NullNodeStep, namespace::* a sorted
        // NamespaceAxis, and preceding-sibling::* PrecedingSiblingIterator. Every other pair falls
        // through to AxisIterator.
        switch (s.axis) {
        case Axis.CHILD:
            if (fullName)
                it = new NamedElementIterator(s.name);
            break;
        case Axis.DESCENDANT:
            if (s.kind == AxisIterator.ANY)
                it = new ChildNodeIterator();
            break;
        case Axis.DESCENDANT_OR_SELF:
            if (s.kind == AxisIterator.PI && s.target != null)
                it = new ProcessingInstructionIterator2(s.target);
            break;
        case Axis.ANCESTOR:
            if (fullName)
                it = new ReversedElementIterator(s.name);
            break;
        case Axis.ATTRIBUTE:
        case Axis.NAMESPACE:
            if (noName)
                it = new NullNodeStep(AXES[s.axis]);
            else if (s.axis == Axis.ATTRIBUTE && fullName)
                it = new AttributeNodeIterator(s.name);
            else if (s.axis == Axis.NAMESPACE && (anyName || s.kind == AxisIterator.ANY))
                it = new SortingNodeIterator(new NamespaceAxis());
            break;
        case Axis.FOLLOWING_SIBLING:
            if (s.kind == AxisIterator.PI && s.target != null)
                it = new SortingNodeIterator(new FollowingPiAxis(s.target));
            break;
        case Axis.PRECEDING_SIBLING:
            if (s.kind == AxisIterator.PI && s.target != null)
                it = new ProcessingInstructionIterator(s.target);
            else if (anyName)
                it = new PrecedingSiblingIterator();
            else if (noName)
                it = new TypedPrecedingSiblingIterator(type);
            break;
        case Axis.SELF:
            if ((anyName || noName) && s.target == null)
                it = new SortingNodeIterator(new FilteredNodeIterator(type));
            break;
        default:
            break;
        }
        if (it == null)
            it = new AxisIterator(s.axis, s.kind, s.name, s.target);
        // Each predicate wraps the step built so far, so in a[1][2] the second predicate filters
        // the result of the first.
        for (BaseFactory p : s.predicates)
            it = filter(it, p, p.getType(), !dependent(p));
        // For the first step, parent and the sibling axes also count as child-like; for later
        // steps only child, attribute, namespace and self do, and join reads these flags.
        boolean child = s.axis == Axis.CHILD || s.axis == Axis.ATTRIBUTE || s.axis == Axis.NAMESPACE || s.axis == Axis.SELF;
        boolean flat = child || s.axis == Axis.PARENT || s.axis == Axis.FOLLOWING_SIBLING || s.axis == Axis.PRECEDING_SIBLING;
        childLike.add(steps.isEmpty() ? flat : child);
        steps.add(it);
    }

    /** A step filtered by a predicate, chosen by its type and constancy as PredicateExpression chooses. */
    private static NodeIterator2 filter(NodeIterator2 step, BaseFactory predicate, short type, boolean constant) {
        // Traced examples: "[1]" is a DoubleLiteral typed 4 and not dependent, giving
        // ConstantTrueNodeSet; "[last()]" is typed 4 but dependent, giving FilteredNodeSet.
        // "['x']" is a constant typed 3, giving PositionalNodeSet; "[@a]" is a dependent node set
        // typed 1, giving NegatedNodeSet. An external call typed 5 gives LastNodeSet.
        if (type == 4 && constant)
            return new ConstantTrueNodeSet(predicate, step);
        if (type == 4)
            return new FilteredNodeSet(predicate, step);
        if (constant)
            return new PositionalNodeSet(predicate, step, constant);
        if (type == 5)
            return new LastNodeSet(predicate, step);
        return new NegatedNodeSet(predicate, step, constant);
    }
}
