/*
 * Matches, scans and escapes wildcard patterns. matches is a backtracking recursion over a pattern
 * position and a term position. The other methods are single left-to-right scans that treat a
 * backslash and the character after it as one unit.
 */
package xDB.core;

/**
 * Wildcard patterns of full-text terms: '*' matches any run of characters, '?' one character, and
 * a backslash makes the next character literal.
 */
public final class Wildcards {
    private Wildcards() {
    }

    public static boolean matches(String pattern, String term) {
        return matches(pattern, 0, term, 0);
    }

    private static boolean matches(String pattern, int p, String term, int t) {
        while (p < pattern.length()) {
            char c = pattern.charAt(p);
            if (c == '*') {
                // A star tries every split, from an empty run up to the rest of the term; "a*c"
                // against "abc" fails at i=1 ("c" vs "bc") and succeeds at i=2.
                for (int i = t; i <= term.length(); i++)
                    if (matches(pattern, p + 1, term, i))
                        return true;
                return false;
            }
            // Every pattern character other than a star needs one term character, so a pattern
            // with more of them than the term has characters fails here.
            if (t == term.length())
                return false;
            // A trailing backslash has nothing to escape and is compared as itself; an escaped '?'
            // skips the '?' branch and is compared literally.
            if (c == '\\' && p + 1 < pattern.length())
                c = pattern.charAt(++p);
            else if (c == '?') {
                p++;
                t++;
                continue;
            }
            if (c != term.charAt(t))
                return false;
            p++;
            t++;
        }
        // A match needs the term to be used up as well as the pattern.
        return t == term.length();
    }

    /** Whether the text holds an unescaped '*' or '?'. */
    public static boolean hasWildcards(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A backslash skips the character after it, so "a\*" holds no wildcard.
            if (c == '\\')
                i++;
            else if (c == '*' || c == '?')
                return true;
        }
        return false;
    }

    /** The characters before the first wildcard, with escapes resolved. */
    public static String literalPrefix(String pattern) {
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '*' || c == '?')
                break;
            // For "ab\*c*d" the prefix is "ab*c".
            if (c == '\\' && i + 1 < pattern.length())
                c = pattern.charAt(++i);
            prefix.append(c);
        }
        return prefix.toString();
    }

    /** The text with its wildcard characters and backslashes escaped. */
    public static String escape(String text) {
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '*' || c == '?' || c == '\\')
                escaped.append('\\');
            escaped.append(c);
        }
        return escaped.toString();
    }

    /** The text with escapes resolved. */
    public static String unescape(String text) {
        StringBuilder plain = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // unescape(escape(s)) gives s back; a lone trailing backslash is kept as it is.
            if (c == '\\' && i + 1 < text.length())
                c = text.charAt(++i);
            plain.append(c);
        }
        return plain.toString();
    }
}
