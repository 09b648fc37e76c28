/*
 * Wraps the XQuery lexer and retypes tokens based on the type of the last token it passed on. In
 * operator context a type-25 token is retyped by its text (and, or, mod, div) and a type-30 token
 * becomes 14. Outside that context, a type-25 token followed by a type-23 token becomes 28 or 22.
 */
package xDB.core;

import org.antlr.runtime.Token;
import org.antlr.runtime.TokenSource;

public final class OperatorTokenSource implements TokenSource {
    private final XQueryLexer source;
    /**
     * -1 means no token has been passed on yet, which counts as non-operator context.
     */
    private int lastTokenType = -1;

    public OperatorTokenSource(XQueryLexer source) {
        this.source = source;
    }

    public Token nextToken() {
        final Token token = source.nextToken();
        if (token.getType() == 25) {
            if (isOperatorContext()) {
                final int operatorType = mapOperatorType(token);
                token.setType(operatorType);
            } else if (source.peekToken().getType() == 23) {
                if (TokenUtils.isWildcard(token.getText())) {
                    token.setType(28);
                } else {
                    token.setType(22);
                }
            }
        } else if (token.getType() == 30 && isOperatorContext()) {
            token.setType(14);
        }


        // tokens on channel 99 don't count as the previous token
        if (token.getChannel() != 99) {
            lastTokenType = token.getType();
        }
        return token;
    }

    public String getSourceName() {
        return source.getSourceName();
    }

    private int mapOperatorType(Token token) {
        final String text = token.getText();
        // Any other text keeps the token's current type, so an unmatched type-25 token is left as
        // is.
        if ("and".equals(text))
            return 5;
        else if ("or".equals(text))
            return 4;
        else if ("mod".equals(text))
            return 16;
        else if ("div".equals(text))
            return 15;
        else
            return token.getType();
    }

    private boolean isOperatorContext() {
        boolean operatorContext;
        // Returns false at the start (-1) or right after any listed type, and true otherwise.
        // Types 4, 5, 14, 15 and 16 produced by this class are listed, so after "a and" the next
        // word is not treated as an operator.
        switch (lastTokenType) {
            case -1:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 23:
            case 26:
            case 27:
            case 31:
            case 32:
                operatorContext = false;
                break;
            default:
                operatorContext = true;
                break;
        }
        return operatorContext;
    }

}
