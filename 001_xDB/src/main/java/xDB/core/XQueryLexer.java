/*
 * Turns XQuery text into ANTLR tokens, one per call of nextToken, and tracks line and column for
 * each token and error. A stack of lexical modes decides how the next character is read:
 * expression mode tokenizes operators, names, literals and comments, while the tag, content and
 * attribute-value modes read direct XML constructors; '<', '{', quotes and closing tags push,
 * replace or pop entries on that stack. In expression mode the lexer also tracks whether an
 * operand or an operator comes next, which decides whether '<' opens a tag and whether '*' is a
 * wildcard. peekToken buffers tokens in lookahead, and nextToken drains that buffer before lexing
 * more.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.error.xquery.XQueryStackTraceElement;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenSource;

/**
 * The token source for XQuery text. Whitespace and comments come on channel 99. The keywords come
 * as NAME tokens; OperatorTokenSource retypes and, or, div, mod and '*' where an operator stands.
 * The lexer follows the lexical modes of direct constructors itself: a '<' where an operand is
 * expected opens a start tag, and tags, attribute values and element content each have tokens of
 * their own, with enclosed expressions in braces lexed as expressions again. Entity and character
 * references are resolved in string literals, attribute values and content.
 */
public final class XQueryLexer implements TokenSource {
    /**
     * Token type codes that the parser matches on; each constant has its own value.
     */
    public static final int OR = 4, AND = 5, EQ = 6, NE = 7, LT = 8, LE = 9, GT = 10, GE = 11, PLUS = 12, MINUS = 13, MULTIPLY = 14,
            DIV = 15, MOD = 16, SLASH = 17, DSLASH = 18, BAR = 19, LBRACE = 20, ASSIGN = 21, FUNCTION_NAME = 22, LPAREN = 23,
            RPAREN = 24, NAME = 25, LBRACKET = 26, COMMA = 27, WILDCARD_CALL = 28, RBRACKET = 29, STAR = 30, AT = 31,
            COLONCOLON = 32, RBRACE = 33, SEMICOLON = 34, DOT = 35, DOTDOT = 36, VARIABLE = 37, STRING = 38, INTEGER = 39,
            DECIMAL = 40, DOUBLE = 41, PRECEDES = 42, FOLLOWS = 43, QUESTION = 44, PRAGMA = 45, WS = 46, COMMENT = 47;
    /** Direct constructor tokens: '<' of a start tag, a name in a tag, '/>', '>', '</', '=' and quotes in a tag. */
    public static final int TAG_OPEN = 48, TAG_NAME = 49, EMPTY_TAG_CLOSE = 50, TAG_CLOSE = 51, END_TAG_OPEN = 52, ATTR_EQ = 53,
            QUOTE_OPEN = 54, QUOTE_CLOSE = 55;
    /** Characters of content or an attribute value, a resolved reference, a CDATA section, a direct comment and PI. */
    public static final int CHARS = 56, CHAR_REF = 57, CDATA = 58, DIR_COMMENT = 59, DIR_PI = 60;
    /** The channel of whitespace and comments. */
    public static final int HIDDEN = 99;

    /**
     * Mode kinds kept in element 0 of a mode stack entry.
     */
    private static final int EXPRESSION = 0, START_TAG = 1, END_TAG = 2, CONTENT = 3, ATTRIBUTE_VALUE = 4;

    /** Keywords after which an operand follows, so that a '<' after them opens a tag. */
    private static final Set<String> OPERAND_KEYWORDS = new HashSet<String>(Arrays.asList("return", "then", "else", "in",
            "satisfies", "and", "or", "div", "mod", "idiv", "to", "eq", "ne", "lt", "le", "gt", "ge", "is", "union", "intersect",
            "except", "where", "by", "into", "with", "before", "after", "node", "nodes", "modify", "of", "as"));

    /**
     * The query with every CRLF and lone CR turned into LF, so token() only has to count '\n' to
     * track lines.
     */
    private final String text;
    private final String sourceName;
    /**
     * Index of the next unread character; only token() advances it.
     */
    private int pos;
    private int line = 1;
    /**
     * Index of the first character of the current line; columns are measured from here.
     */
    private int lineStart;
    /** The mode stack; each entry is {mode, open braces (expression) or quote character (attribute value)}. */
    private final ArrayList<int[]> modes = new ArrayList<int[]>();
    /**
     * True when the next expression token stands where an operand is expected, e.g. after "return"
     * or "(", and false after a literal, a variable or ")"; it starts true because a query begins
     * with an operand.
     */
    private boolean operandExpected = true;
    /**
     * Type of the last visible token read in expression mode, used to tell a keyword from a name
     * test after '/', '//', '@' or '::'.
     */
    private int lastType = -1;
    /**
     * Tokens already lexed by peekToken, hidden ones included, waiting in order for nextToken.
     */
    private final ArrayDeque<Token> lookahead = new ArrayDeque<Token>();

    public XQueryLexer(String query, String sourceName) {
        this.text = query.replace("\r\n", "\n").replace('\r', '\n');
        this.sourceName = sourceName;
        // The bottom EXPRESSION entry with zero open braces is never popped: '}' pops only when
        // more than one entry is on the stack.
        modes.add(new int[] { EXPRESSION, 0 });
    }

    public Token nextToken() {
        // Buffered tokens come first so that peeking never reorders or loses a token.
        return lookahead.isEmpty() ? lex() : lookahead.poll();
    }

    /** Returns the next token that is not on the hidden channel, without consuming anything. */
    public Token peekToken() {
        // A visible token already buffered by an earlier peek is returned again rather than lexing
        // further.
        for (Token t : lookahead)
            if (t.getChannel() != HIDDEN)
                return t;
        Token t;
        // Hidden tokens read on the way are buffered too, so nextToken still returns whitespace
        // and comments in their place.
        do {
            t = lex();
            lookahead.add(t);
        } while (t.getChannel() == HIDDEN);
        return t;
    }

    public String getSourceName() {
        return sourceName;
    }

    /**
     * Builds an XPST0003 parse error at a 1-based line and column and appends the position to the
     * message.
     */
    static MinetraXQueryParseException syntaxError(String sourceName, int line, int column, String message) {
        return new MinetraXQueryParseException(new XQueryStackTraceElement(sourceName, line, column, null, null), "XPST0003",
                message + " at line " + line + ", column " + column);
    }

    private MinetraXQueryParseException error(String message) {
        // Columns are 1-based here, while tokens carry 0-based positions in their line.
        return syntaxError(sourceName, line, pos - lineStart + 1, message);
    }

    private Token lex() {
        int[] mode = modes.get(modes.size() - 1);
        if (pos >= text.length()) {
            // More than one stack entry at the end means a tag, content, attribute value or
            // enclosed expression was left open.
            if (modes.size() > 1)
                throw error("Unexpected end of query inside a direct constructor");
            return token(Token.EOF, pos, "<EOF>", false);
        }
        switch (mode[0]) {
        case START_TAG:
            return lexStartTag();
        case END_TAG:
            return lexEndTag();
        case CONTENT:
            return lexContent();
        case ATTRIBUTE_VALUE:
            return lexAttributeValue(mode[1]);
        default:
            Token t = lexExpression(mode);
            // The operand state is updated only for visible tokens that left the same entry on
            // top; comparing array identity skips tokens such as TAG_OPEN or a closing '}' that
            // push or pop a mode, whose state is set by enclosedExpression and constructorDone
            // instead.
            if (t.getChannel() != HIDDEN && modes.get(modes.size() - 1) == mode) {
                operandExpected = operandFollows(t);
                lastType = t.getType();
            }
            return t;
        }
    }

    private boolean operandFollows(Token t) {
        switch (t.getType()) {
        case NAME:
            // A keyword is followed by an operand, but after '/', '//', '@' or '::' the same word
            // is a name test, so "a/return < b" compares; ordinary names also return false, so
            // "foo < 1" compares.
            return OPERAND_KEYWORDS.contains(t.getText()) && lastType != SLASH && lastType != DSLASH && lastType != AT
                    && lastType != COLONCOLON;
        case STAR:
            // a '*' where an operand was expected is a wildcard, otherwise it multiplies
            return !operandExpected;
        // After these tokens an operator comes next; every other token, such as '(' or ',' or an
        // operator, leaves an operand expected.
        case RPAREN: case RBRACKET: case RBRACE: case DOT: case DOTDOT: case VARIABLE: case STRING: case INTEGER: case DECIMAL:
        case DOUBLE: case QUESTION: case TAG_CLOSE: case EMPTY_TAG_CLOSE: case DIR_COMMENT: case DIR_PI:
            return false;
        default:
            return true;
        }
    }

    private Token lexExpression(int[] mode) {
        char c = text.charAt(pos);
        if (isWhitespace(c))
            return token(WS, whitespaceEnd(pos), null, true);
        switch (c) {
        case '(':
            // "(:" starts a comment, skipped whole and sent on the hidden channel.
            if (at(pos + 1, ':'))
                return token(COMMENT, skipComment(), null, true);
            if (at(pos + 1, '#')) {
                int end = text.indexOf("#)", pos + 2);
                if (end < 0)
                    throw error("Unterminated pragma");
                return token(PRAGMA, end + 2, text.substring(pos + 2, end), false);
            }
            return token(LPAREN, pos + 1, null, false);
        case ')':
            return token(RPAREN, pos + 1, null, false);
        case '[':
            return token(LBRACKET, pos + 1, null, false);
        case ']':
            return token(RBRACKET, pos + 1, null, false);
        case ',':
            return token(COMMA, pos + 1, null, false);
        case ';':
            return token(SEMICOLON, pos + 1, null, false);
        case '@':
            return token(AT, pos + 1, null, false);
        case '|':
            return token(BAR, pos + 1, null, false);
        case '?':
            return token(QUESTION, pos + 1, null, false);
        case '=':
            return token(EQ, pos + 1, null, false);
        case '+':
            return token(PLUS, pos + 1, null, false);
        case '-':
            return token(MINUS, pos + 1, null, false);
        case '{':
            // Counting braces opened in this expression keeps a nested "{...}" from ending an
            // enclosed expression early.
            mode[1]++;
            return token(LBRACE, pos + 1, null, false);
        case '}':
            // A '}' with no open brace in an enclosed expression closes it and returns to the
            // content or attribute value below; with open braces it only lowers the count, and in
            // the bottom entry with none open nothing changes.
            if (mode[1] == 0 && modes.size() > 1)
                modes.remove(modes.size() - 1); // the end of an enclosed expression
            else if (mode[1] > 0)
                mode[1]--;
            return token(RBRACE, pos + 1, null, false);
        case ':':
            if (at(pos + 1, ':'))
                return token(COLONCOLON, pos + 2, null, false);
            if (at(pos + 1, '='))
                return token(ASSIGN, pos + 2, null, false);
            throw error("Unexpected ':'");
        case '!':
            if (at(pos + 1, '='))
                return token(NE, pos + 2, null, false);
            throw error("Unexpected '!'");
        case '/':
            return at(pos + 1, '/') ? token(DSLASH, pos + 2, null, false) : token(SLASH, pos + 1, null, false);
        case '>':
            if (at(pos + 1, '='))
                return token(GE, pos + 2, null, false);
            return at(pos + 1, '>') ? token(FOLLOWS, pos + 2, null, false) : token(GT, pos + 1, null, false);
        case '<':
            // Only where an operand is expected can '<' start a constructor: in "return <a/>" it
            // opens a tag, but in "1 < 2" the INTEGER has cleared operandExpected, so it is LT.
            if (operandExpected) {
                if (pos + 1 < text.length() && isNameStart(text.charAt(pos + 1))) {
                    // Only '<' is consumed; the element name is read next as TAG_NAME in START_TAG
                    // mode.
                    modes.add(new int[] { START_TAG, 0 });
                    return token(TAG_OPEN, pos + 1, null, false);
                }
                if (text.startsWith("<!--", pos))
                    return directComment();
                if (at(pos + 1, '?'))
                    return directPI();
            }
            if (at(pos + 1, '='))
                return token(LE, pos + 2, null, false);
            return at(pos + 1, '<') ? token(PRECEDES, pos + 2, null, false) : token(LT, pos + 1, null, false);
        case '*':
            // "*:local" in operand position is one NAME token, the wildcard-prefix name test.
            if (operandExpected && at(pos + 1, ':') && pos + 2 < text.length() && isNameStart(text.charAt(pos + 2)))
                return token(NAME, ncNameEnd(pos + 2), null, false);
            return token(STAR, pos + 1, null, false);
        case '$': {
            // Whitespace may separate '$' from the name; the VARIABLE token's text holds only the
            // QName, without '$'.
            int start = whitespaceEnd(pos + 1);
            if (start >= text.length() || !isNameStart(text.charAt(start)))
                throw error("Expected a variable name after '$'");
            int end = qNameEnd(start, false);
            return token(VARIABLE, end, text.substring(start, end), false);
        }
        case '"':
        case '\'':
            return stringLiteral(c);
        case '.':
            if (at(pos + 1, '.'))
                return token(DOTDOT, pos + 2, null, false);
            // ".5" is a number, read by number() from the '.'.
            if (pos + 1 < text.length() && isDigit(text.charAt(pos + 1)))
                return number();
            return token(DOT, pos + 1, null, false);
        default:
            if (isDigit(c))
                return number();
            if (isNameStart(c))
                return token(NAME, qNameEnd(pos, true), null, false);
            throw error("Unexpected character '" + c + "'");
        }
    }

    /** The index of the first character at or after from that is not whitespace. */
    private int whitespaceEnd(int from) {
        while (from < text.length() && isWhitespace(text.charAt(from)))
            from++;
        return from;
    }

    private Token lexStartTag() {
        char c = text.charAt(pos);
        if (isWhitespace(c))
            return token(WS, whitespaceEnd(pos), null, true);
        if (isNameStart(c))
            return token(TAG_NAME, qNameEnd(pos, false), null, false);
        switch (c) {
        case '=':
            return token(ATTR_EQ, pos + 1, null, false);
        case '"':
        case '\'':
            // The quote character is stored in element 1 so that only the same kind of quote ends
            // the value.
            modes.add(new int[] { ATTRIBUTE_VALUE, c });
            return token(QUOTE_OPEN, pos + 1, null, false);
        case '>':
            // The START_TAG entry is replaced rather than pushed, so the stack depth stays one per
            // open element.
            modes.set(modes.size() - 1, new int[] { CONTENT, 0 });
            return token(TAG_CLOSE, pos + 1, null, false);
        case '/':
            if (at(pos + 1, '>')) {
                Token t = token(EMPTY_TAG_CLOSE, pos + 2, null, false);
                // The token is built first, since constructorDone may change the state that the
                // next expression token depends on.
                constructorDone();
                return t;
            }
            // fall through
        default:
            throw error("Unexpected character '" + c + "' in a start tag");
        }
    }

    private Token lexEndTag() {
        char c = text.charAt(pos);
        if (isWhitespace(c))
            return token(WS, whitespaceEnd(pos), null, true);
        if (isNameStart(c))
            return token(TAG_NAME, qNameEnd(pos, false), null, false);
        if (c == '>') {
            // The closing '>' of an end tag finishes the element, popping its entry.
            Token t = token(TAG_CLOSE, pos + 1, null, false);
            constructorDone();
            return t;
        }
        throw error("Unexpected character '" + c + "' in an end tag");
    }

    /** Leaves a finished element; back in an expression, an operator may follow. */
    private void constructorDone() {
        // Pops the finished element's entry; a parent element's CONTENT entry or an expression
        // entry is then on top.
        modes.remove(modes.size() - 1);
        if (modes.get(modes.size() - 1)[0] == EXPRESSION) {
            // Set here because lex() does not update the operand state for tokens of a tag; in
            // "<a/> < 2" the second '<' is then LT.
            operandExpected = false;
            lastType = TAG_CLOSE;
        }
    }

    private Token lexContent() {
        char c = text.charAt(pos);
        switch (c) {
        case '{':
            // "{{" stands for a literal '{' and comes as CHARS "{".
            if (at(pos + 1, '{'))
                return token(CHARS, pos + 2, "{", false);
            return enclosedExpression();
        case '}':
            if (at(pos + 1, '}'))
                return token(CHARS, pos + 2, "}", false);
            throw error("'}' must be written '}}' in element content");
        case '&':
            return reference();
        case '<':
            if (at(pos + 1, '/')) {
                // The CONTENT entry is replaced by END_TAG, so the '>' of the end tag pops the
                // element's single entry.
                modes.set(modes.size() - 1, new int[] { END_TAG, 0 });
                return token(END_TAG_OPEN, pos + 2, null, false);
            }
            if (text.startsWith("<!--", pos))
                return directComment();
            if (text.startsWith("<![CDATA[", pos)) {
                int end = text.indexOf("]]>", pos + 9);
                if (end < 0)
                    throw error("Unterminated CDATA section");
                return token(CDATA, end + 3, text.substring(pos + 9, end), false);
            }
            if (at(pos + 1, '?'))
                return directPI();
            if (pos + 1 < text.length() && isNameStart(text.charAt(pos + 1))) {
                // A child element pushes its own entry above this CONTENT entry; constructorDone
                // pops back to it.
                modes.add(new int[] { START_TAG, 0 });
                return token(TAG_OPEN, pos + 1, null, false);
            }
            throw error("Unexpected '<' in element content");
        default:
            // A text run goes up to the next '{', '}', '<' or '&'; whitespace here is content, not
            // a hidden token.
            int end = pos;
            while (end < text.length() && "{}<&".indexOf(text.charAt(end)) < 0)
                end++;
            return token(CHARS, end, null, false);
        }
    }

    private Token lexAttributeValue(int quote) {
        char c = text.charAt(pos);
        if (c == quote) {
            // A doubled quote stands for one quote character, e.g. "a""b" inside double quotes
            // gives CHARS a, then ", then b.
            if (at(pos + 1, (char) quote))
                return token(CHARS, pos + 2, String.valueOf(c), false);
            // The closing quote pops back to the START_TAG entry beneath.
            modes.remove(modes.size() - 1);
            return token(QUOTE_CLOSE, pos + 1, null, false);
        }
        switch (c) {
        case '{':
            if (at(pos + 1, '{'))
                return token(CHARS, pos + 2, "{", false);
            return enclosedExpression();
        case '}':
            if (at(pos + 1, '}'))
                return token(CHARS, pos + 2, "}", false);
            throw error("'}' must be written '}}' in an attribute value");
        case '<':
            throw error("'<' is not allowed in an attribute value");
        case '&':
            return reference();
        default:
            int end = pos;
            // The run stops at this value's quote but not at the other kind, which is ordinary
            // text.
            while (end < text.length() && text.charAt(end) != quote && "{}<&".indexOf(text.charAt(end)) < 0)
                end++;
            return token(CHARS, end, null, false);
        }
    }

    private Token enclosedExpression() {
        // The new entry starts with no open braces, and an operand must come first, so '<' right
        // after '{' opens a tag.
        modes.add(new int[] { EXPRESSION, 0 });
        operandExpected = true;
        lastType = LBRACE;
        return token(LBRACE, pos + 1, null, false);
    }

    private Token directComment() {
        // The search starts past "<!--". With "<!--a--->" the first "-->" is found at index 6, the
        // content is "a-", and the trailing '-' is rejected.
        int end = text.indexOf("-->", pos + 4);
        if (end < 0)
            throw error("Unterminated comment constructor");
        String content = text.substring(pos + 4, end);
        if (content.contains("--") || content.endsWith("-"))
            throw error("'--' is not allowed in a comment constructor");
        return token(DIR_COMMENT, end + 3, content, false);
    }

    private Token directPI() {
        int end = text.indexOf("?>", pos + 2);
        if (end < 0)
            throw error("Unterminated processing instruction constructor");
        // The token's text is everything between "<?" and "?>", target and content together.
        return token(DIR_PI, end + 2, text.substring(pos + 2, end), false);
    }

    private Token reference() {
        // The reference runs from '&' to the next ';'; the token's text is the resolved character,
        // not the reference.
        int end = text.indexOf(';', pos);
        if (end < 0)
            throw error("Unterminated reference");
        return token(CHAR_REF, end + 1, resolveReference(text.substring(pos + 1, end)), false);
    }

    private String resolveReference(String ref) {
        switch (ref) {
        case "lt":
            return "<";
        case "gt":
            return ">";
        case "amp":
            return "&";
        case "quot":
            return "\"";
        case "apos":
            return "'";
        default:
            try {
                if (ref.startsWith("#x"))
                    return new String(Character.toChars(Integer.parseInt(ref.substring(2), 16)));
                if (ref.startsWith("#"))
                    return new String(Character.toChars(Integer.parseInt(ref.substring(1))));
            } catch (IllegalArgumentException e) {
                // reported below
            }
            throw error("Invalid reference '&" + ref + ";'");
        }
    }

    private Token stringLiteral(char quote) {
        StringBuilder value = new StringBuilder();
        int i = pos + 1;
        while (true) {
            if (i >= text.length())
                throw error("Unterminated string literal");
            char c = text.charAt(i);
            // A doubled quote is an escaped quote; a single one ends the literal.
            if (c == quote) {
                if (!at(i + 1, quote))
                    break;
                value.append(quote);
                i += 2;
            } else if (c == '&') {
                int end = text.indexOf(';', i);
                if (end < 0)
                    throw error("Unterminated reference");
                value.append(resolveReference(text.substring(i + 1, end)));
                i = end + 1;
            } else {
                value.append(c);
                i++;
            }
        }
        // The token's text is the unescaped value, while its start and stop indexes cover the
        // literal with its quotes.
        return token(STRING, i + 1, value.toString(), false);
    }

    private Token number() {
        int end = pos;
        while (end < text.length() && isDigit(text.charAt(end)))
            end++;
        int type = INTEGER;
        // A '.' followed by another '.' is left for DOTDOT; "3." alone is DECIMAL with no fraction
        // digits.
        if (at(end, '.') && !at(end + 1, '.')) {
            type = DECIMAL;
            end++;
            while (end < text.length() && isDigit(text.charAt(end)))
                end++;
        }
        // An exponent counts only when a digit follows 'e' and its optional sign: "2.5E-3" is
        // DOUBLE, but in "1e" the number ends before 'e', which becomes a NAME.
        if (end < text.length() && (text.charAt(end) == 'e' || text.charAt(end) == 'E')) {
            int exp = end + 1;
            if (at(exp, '+') || at(exp, '-'))
                exp++;
            if (exp < text.length() && isDigit(text.charAt(exp))) {
                type = DOUBLE;
                end = exp;
                while (end < text.length() && isDigit(text.charAt(end)))
                    end++;
            }
        }
        return token(type, end, null, false);
    }

    /** Skips a comment, which may hold nested comments, and returns the index after it. */
    private int skipComment() {
        // Called with pos on "(:". For "(: a (: b :) c :)" the depth runs 1, 2, 1, 0 and the index
        // after the last ":)" is returned.
        int depth = 0;
        int i = pos;
        while (true) {
            if (i + 1 >= text.length())
                throw error("Unterminated comment");
            if (text.charAt(i) == '(' && text.charAt(i + 1) == ':') {
                depth++;
                i += 2;
            } else if (text.charAt(i) == ':' && text.charAt(i + 1) == ')') {
                i += 2;
                if (--depth == 0)
                    return i;
            } else {
                i++;
            }
        }
    }

    /** Returns the end of a QName, or, with wildcards, of a "prefix:*" name test. */
    private int qNameEnd(int start, boolean wildcards) {
        // A ':' joins a prefix only when a name start follows, or '*' when wildcards are allowed;
        // otherwise the QName ends before the ':'.
        int end = ncNameEnd(start);
        if (at(end, ':') && end + 1 < text.length()) {
            char c = text.charAt(end + 1);
            if (isNameStart(c))
                return ncNameEnd(end + 1);
            if (c == '*' && wildcards)
                return end + 2;
        }
        return end;
    }

    private int ncNameEnd(int start) {
        // The caller has already checked the first character, so scanning starts at the second.
        int end = start + 1;
        while (end < text.length() && isNameChar(text.charAt(end)))
            end++;
        return end;
    }

    private Token token(int type, int end, String value, boolean hidden) {
        CommonToken t = new CommonToken(type, value != null ? value : text.substring(pos, end));
        // Line and column are recorded before pos advances, so they mark the token's first
        // character.
        t.setLine(line);
        t.setCharPositionInLine(pos - lineStart);
        t.setStartIndex(pos);
        t.setStopIndex(end - 1);
        if (hidden)
            t.setChannel(HIDDEN);
        // Advances pos past the token and counts the newlines it spans, including those inside
        // literals, comments and content.
        for (; pos < end; pos++) {
            if (text.charAt(pos) == '\n') {
                line++;
                lineStart = pos + 1;
            }
        }
        return t;
    }

    private boolean at(int index, char c) {
        return index < text.length() && text.charAt(index) == c;
    }

    private static boolean isWhitespace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r';
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /** The NameStartChar of XML 1.0 without ':'; surrogates stand for the characters above #xFFFF. */
    static boolean isNameStart(char c) {
        // Characters are tested one UTF-16 unit at a time, so the range up to 0xDFFF lets
        // surrogate halves through.
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '_' || c >= 0xC0 && c <= 0xD6 || c >= 0xD8 && c <= 0xF6
                || c >= 0xF8 && c <= 0x2FF || c >= 0x370 && c <= 0x37D || c >= 0x37F && c <= 0x1FFF || c == 0x200C || c == 0x200D
                || c >= 0x2070 && c <= 0x218F || c >= 0x2C00 && c <= 0x2FEF || c >= 0x3001 && c <= 0xDFFF
                || c >= 0xF900 && c <= 0xFDCF || c >= 0xFDF0 && c <= 0xFFFD;
    }

    static boolean isNameChar(char c) {
        // Adds digits, '-', '.', and the combining and connector characters of XML 1.0 NameChar.
        return isNameStart(c) || isDigit(c) || c == '-' || c == '.' || c == 0xB7 || c >= 0x300 && c <= 0x36F || c == 0x203F
                || c == 0x2040;
    }
}
