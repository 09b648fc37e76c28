package xDB.core;

/**
 * Checks XML names (XML 1.0, fifth edition): a Name, or with namespaces a QName (two NCNames
 * joined by one colon, or one NCName).
 */
public final class XmlNameValidator {

    private XmlNameValidator() {
    }

    private static boolean isNameStart(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '_' || c == ':' || c >= 0xC0 && c <= 0xD6
                || c >= 0xD8 && c <= 0xF6 || c >= 0xF8 && c <= 0x2FF || c >= 0x370 && c <= 0x37D
                || c >= 0x37F && c <= 0x1FFF || c >= 0x200C && c <= 0x200D || c >= 0x2070 && c <= 0x218F
                || c >= 0x2C00 && c <= 0x2FEF || c >= 0x3001 && c <= 0xD7FF || c >= 0xF900 && c <= 0xFDCF
                || c >= 0xFDF0 && c <= 0xFFFD || Character.isSurrogate(c);
    }

    private static boolean isNameChar(char c) {
        return isNameStart(c) || c == '-' || c == '.' || c >= '0' && c <= '9' || c == 0xB7
                || c >= 0x300 && c <= 0x36F || c == 0x203F || c == 0x2040;
    }

    private static boolean isName(String s, boolean colons) {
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
