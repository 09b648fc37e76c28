/*
 * Feeds query text through XQueryLexer wrapped in OperatorTokenSource and checks the token types
 * left after hidden-channel tokens are dropped. The cases show that words such as div, or, and and
 * mod, and the star, are typed as operators or as names by their position. They also show that
 * direct element constructors switch the lexer into tag, attribute and content modes and back.
 */
package xDB.core;

import static org.junit.Assert.assertEquals;
import static xDB.core.XQueryLexer.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.antlr.runtime.Token;
import org.junit.Test;

public class XQueryLexerTest {

    /** The types of the tokens off the hidden channel, as OperatorTokenSource hands them on. */
    private static List<Integer> types(String query) {
        OperatorTokenSource source = new OperatorTokenSource(new XQueryLexer(query, null));
        List<Integer> types = new ArrayList<Integer>();
        // Tokens are pulled until EOF. Whitespace and comments are on the hidden channel and do
        // not appear in the list.
        for (Token t = source.nextToken(); t.getType() != Token.EOF; t = source.nextToken())
            if (t.getChannel() != HIDDEN)
                types.add(t.getType());
        return types;
    }

    @Test
    public void operatorsAndOperands() {
        // Only the middle div sits between two operands, so it alone is DIV; the outer two are
        // NAME.
        assertEquals(Arrays.asList(NAME, DIV, NAME), types("div div div"));
        assertEquals(Arrays.asList(STAR, MULTIPLY, STAR), types("* * *"));
        // The comment is dropped, and a word followed by ( lexes as FUNCTION_NAME even when it is
        // and.
        assertEquals(Arrays.asList(NAME, OR, NAME, AND, FUNCTION_NAME, LPAREN, NAME, RPAREN), types("or (: and :) or\nand and and (and)"));
        assertEquals(Arrays.asList(FUNCTION_NAME, LPAREN, NAME, RPAREN, MOD, INTEGER), types("count(mod) mod 2"));
        assertEquals(Arrays.asList(VARIABLE, SLASH, STAR, LBRACKET, AT, STAR, RBRACKET, MULTIPLY, INTEGER), types("$a/*[@*] * 2"));
        // A prefix wildcard followed by ( is one WILDCARD_CALL token.
        assertEquals(Arrays.asList(WILDCARD_CALL, LPAREN, RPAREN), types("p:*()"));
    }

    /** A '<' opens a tag only where an operand is expected; enclosed expressions lex as expressions again. */
    @Test
    public void directConstructorModes() {
        assertEquals(Arrays.asList(TAG_OPEN, TAG_NAME, TAG_NAME, ATTR_EQ, QUOTE_OPEN, LBRACE, STRING, RBRACE, CHARS, QUOTE_CLOSE,
                TAG_CLOSE, CHARS, CHAR_REF, CDATA, LBRACE, STRING, RBRACE, END_TAG_OPEN, TAG_NAME, TAG_CLOSE, LT, INTEGER),
                types("<a b=\"{\"}\"}\"\"\">(: x :)&lt;<![CDATA[<]]>{'}'}</a> <1"));
        // After $a an operator is expected, so < is LT; after return an operand is expected, so <
        // opens a tag.
        assertEquals(Arrays.asList(VARIABLE, LT, NAME, NAME, TAG_OPEN, TAG_NAME, EMPTY_TAG_CLOSE), types("$a<b return<c/>"));
    }
}
