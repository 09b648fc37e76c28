package xDB.core;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

import org.w3c.dom.Node;

/**
 * An xs:QName value (332). Two QNames are equal when their namespace URIs and local names are.
 */
public class QNameValue extends AtomicValue
{
    private final QName qname;

    public QNameValue(QName qname)
    {
        this.qname = qname;
    }

    public QNameValue(String uri, String localName, String prefix)
    {
        this(new QName(uri == null ? "" : uri, localName, prefix == null ? "" : prefix));
    }

    /**
     * Resolves a lexical QName ("p:local" or "local") with the namespaces in scope: FOCA0002 when
     * it is not a QName, FONS0004 when the prefix is not bound. A name without a prefix takes the
     * default namespace only when defaultNamespace is null (as for element names).
     */
    public static QNameValue parse(String lexical, NamespaceContext namespaces, ExpressionInfo info)
    {
        checkLexical(lexical, info);
        int colon = lexical.indexOf(':');
        String prefix = colon < 0 ? "" : lexical.substring(0, colon);
        String local = lexical.substring(colon + 1);
        String uri = namespaces == null ? null : namespaces.getNamespaceURI(prefix);
        if (uri == null || (uri.length() == 0 && prefix.length() > 0))
        {
            if (prefix.length() > 0)
                throw new MinetraXQueryErrorException(info, "FONS0004", "No namespace found for prefix " + prefix);
            uri = "";
        }
        return new QNameValue(uri, local, prefix);
    }

    /**
     * Resolves a lexical QName with the namespaces in scope on an element (fn:resolve-QName);
     * useDefault selects whether a name without prefix takes the default namespace.
     */
    public static QNameValue resolve(ElementNode element, String lexical, boolean useDefault)
    {
        final Node node = (Node) element;
        final boolean withDefault = useDefault;
        return parse(lexical, new NamespaceContext()
        {
            public String getNamespaceURI(String prefix)
            {
                if (prefix.length() == 0 && !withDefault)
                    return "";
                if (XMLConstants.XML_NS_PREFIX.equals(prefix))
                    return XMLConstants.XML_NS_URI;
                String uri = node.lookupNamespaceURI(prefix.length() == 0 ? null : prefix);
                return uri == null && prefix.length() == 0 ? "" : uri;
            }

            public String getPrefix(String namespaceURI)
            {
                return null;
            }

            public java.util.Iterator<String> getPrefixes(String namespaceURI)
            {
                return null;
            }
        }, null);
    }

    /** FOCA0002 unless the text is a lexical QName ("p:local" or "local"). */
    static void checkLexical(String lexical, ExpressionInfo info)
    {
        int colon = lexical.indexOf(':');
        if (!isNCName(lexical.substring(colon + 1)) || (colon >= 0 && !isNCName(lexical.substring(0, colon))))
            throw new MinetraXQueryErrorException(info, "FOCA0002", "\"" + lexical + "\" is not a valid xs:QName");
    }

    static boolean isNCName(String s)
    {
        if (s.length() == 0 || !(Character.isLetter(s.charAt(0)) || s.charAt(0) == '_'))
            return false;
        for (int i = 1; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == '\u00B7'))
                return false;
        }
        return true;
    }

    @Override
    public short getNodeType()
    {
        return 332;
    }

    /** The lexical name, "prefix:local" or "local". */
    public String getQName()
    {
        return asString();
    }

    public String getURI()
    {
        return qname.getNamespaceURI();
    }

    public String getLocalName()
    {
        return qname.getLocalPart();
    }

    public String getPrefix()
    {
        return qname.getPrefix();
    }

    @Override
    public QName asQName()
    {
        return qname;
    }

    @Override
    public String asString()
    {
        return qname.getPrefix().length() == 0 ? qname.getLocalPart() : qname.getPrefix() + ":" + qname.getLocalPart();
    }

    @Override
    public boolean isZero()
    {
        return false;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof QNameValue && qname.equals(((QNameValue) obj).qname);
    }

    @Override
    public int hashCode()
    {
        return qname.hashCode();
    }
}
