package xDB.core;

/**
 * Checks XML names (XML 1.0, fifth edition): a Name, or with namespaces a QName (two NCNames
 * joined by one colon, or one NCName).
 */
public final class XmlNameValidator {

    private XmlNameValidator() {
    }

    /** XML 1.0's NameStartChar: the query lexer's, which leaves out ':'. */
    private static boolean isNameStart(char c) {
        return c == ':' || XQueryLexer.isNameStart(c);
    }

    private static boolean isNameChar(char c) {
        return c == ':' || XQueryLexer.isNameChar(c);
    }

    /** Whether s is an XML Name, or without colons an NCName. */
    static boolean isName(String s, boolean colons) {
        if (s.isEmpty() || !isNameStart(s.charAt(0)) || !colons && s.charAt(0) == ':')
            return false;
        for (int i = 1; i < s.length(); i++)
            if (!isNameChar(s.charAt(i)) || !colons && s.charAt(i) == ':')
                return false;
        return true;
    }

    /** Whether name is an XML Name, or with namespaceAware a QName. */
    public static boolean isValidName(String name, boolean namespaceAware) {
        if (name == null)
            return false;
        if (!namespaceAware)
            return isName(name, true);
        int colon = name.indexOf(':');
        return colon < 0 ? isName(name, false)
                : isName(name.substring(0, colon), false) && isName(name.substring(colon + 1), false);
    }
}
