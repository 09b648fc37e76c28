package xDB.core;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenSource;

/**
 * The tokens of a DTD content spec for EltDeclarationParser, with the token types of its
 * tokenNames: NAME (also EMPTY and ANY, which the parser tells apart by their text), PCDATA
 * (#PCDATA), PIPE, TIMES, QUESTION_MARK, PLUS, COMMA, '(' and ')'. White space is skipped; any
 * other character gives an invalid token, which the parser refuses.
 */
public final class EltDeclarationLexer implements TokenSource {

    static final int NAME = 6, PCDATA = 7, PIPE = 8, TIMES = 9, QUESTION_MARK = 10, PLUS = 11, COMMA = 12,
            LPAREN = 15, RPAREN = 16;

    private final String input;

    private int pos;

    public EltDeclarationLexer(String input) {
        this.input = input;
    }

    public Token nextToken() {
        while (pos < input.length() && Character.isWhitespace(input.charAt(pos)))
            pos++;
        int start = pos;
        if (pos == input.length())
            return token(Token.EOF, "<EOF>", start);
        char c = input.charAt(pos++);
        switch (c) {
        case '|':
            return token(PIPE, "|", start);
        case '*':
            return token(TIMES, "*", start);
        case '?':
            return token(QUESTION_MARK, "?", start);
        case '+':
            return token(PLUS, "+", start);
        case ',':
            return token(COMMA, ",", start);
        case '(':
            return token(LPAREN, "(", start);
        case ')':
            return token(RPAREN, ")", start);
        default:
        }
        if (c == '#' && input.startsWith("PCDATA", pos)) {
            pos += 6;
            return token(PCDATA, "#PCDATA", start);
        }
        if (!isNameStart(c))
            return token(Token.INVALID_TOKEN_TYPE, String.valueOf(c), start);
        while (pos < input.length() && isNameChar(input.charAt(pos)))
            pos++;
        return token(NAME, input.substring(start, pos), start);
    }

    private static boolean isNameStart(char c) {
        return Character.isLetter(c) || c == '_' || c == ':';
    }

    private static boolean isNameChar(char c) {
        return isNameStart(c) || Character.isDigit(c) || c == '.' || c == '-' || c == '\u00b7';
    }

    private static Token token(int type, String text, int start) {
        CommonToken token = new CommonToken(type, text);
        token.setLine(1);
        token.setCharPositionInLine(start);
        return token;
    }

    public String getSourceName() {
        return "content spec";
    }
}
