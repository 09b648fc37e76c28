/*
 * Wraps an element's attributes in its own list, copied once at construction, and serves
 * NamedNodeMap lookups from that list. Lookups go by namespace URI and local name. setNamedItemNS
 * appends to the list only, and this code leaves the element itself untouched. Name-only lookup,
 * plain setNamedItem and both removals always throw MinetraException.
 */
package xDB.core;

import com.minetra.error.MinetraException;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class AttributesMap
    implements NamedNodeMap
{
    private Element element;
    private ArrayList<Attr> attributes;

    public AttributesMap(Element elem)
    {
        element = elem;
        attributes = new ArrayList<Attr>();
        // This is the only read of the element's attributes, so attributes added to the element
        // later are not seen here.
        NamedNodeMap domAttributes = element.getAttributes();
        int length = domAttributes.getLength();
        for (int i = 0; i < length; i++)
        {
            attributes.add((Attr) domAttributes.item(i));
        }
    }

    public Node item(int index)
    {
        // An out-of-range index returns null, as NamedNodeMap specifies, rather than throwing.
        if (index < 0 || index >= attributes.size())
            return null;
        else return attributes.get(index);
    }

    public int getLength()
    {
        return attributes.size();
    }

    public Node getNamedItemNS(String namespaceURI, String localName)
    {
        for (Iterator<Attr> attrList = attributes.iterator(); attrList.hasNext();)
        {
            Attr attr = attrList.next();
            // Both parts are compared null-aware, so a null namespaceURI matches an attribute with
            // no namespace; the first match in list order wins.
            if (equalsNullable(namespaceURI, attr.getNamespaceURI())
                && equalsNullable(localName, attr.getLocalName()))
            {
                return attr;
            }
        }
        return null;
    }

    public int indexOf(Attr attr)
    {
        if (attr != null)
        {
            for (int i = 0; i < attributes.size(); i++)
            {
                // Matching uses Attr.equals, and the first equal position is returned; null or an
                // absent attribute gives -1.
                if (attributes.get(i).equals(attr))
                {
                    return i;
                }
            }
        }
        return -1;
    }

    private boolean equalsNullable(String s1, String s2)
    {
        if (s1 == null)
        {
            return s2 == null;
        }
        else
        {
            return s1.equals(s2);
        }
    }

    public Node setNamedItemNS(Node arg)
    {
        Attr attr = (Attr) arg;
        // The duplicate test goes through indexOf and not by name, so a different Attr object that
        // has the same name is still appended.
        if (indexOf(attr) != -1)
            throw new MinetraException(2, "Attribute " + arg + " already exists");
        attributes.add(attr);
        // Always returns null, because nothing is ever replaced.
        return null;
    }

    public Node getNamedItem(String name)
    {
        throw new MinetraException(2, "AttributesWrapper should not be used in this way");
    }

    public Node setNamedItem(Node arg)
    {
        throw new MinetraException(2, "AttributesWrapper should not be used in this way");
    }

    public Node removeNamedItem(String name)
    {
        throw new MinetraException(2, "AttributesWrapper should not be used in this way");
    }

    public Node removeNamedItemNS(String namespaceURI, String localName)
    {
        throw new MinetraException(2, "AttributesWrapper should not be used in this way");
    }
}
