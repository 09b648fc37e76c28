package xDB.core;

/** Helpers for the tokens of XQueryLexer. */
final class TokenUtils {
    private TokenUtils() {
    }

    /** Returns true if a NAME token's text is a wildcard name test ("prefix:*" or "*:local"). */
    static boolean isWildcard(String text) {
        return text.indexOf('*') >= 0;
    }
}
