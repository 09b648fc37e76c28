/*
 * Implements the DOM element interface over a stored node record. The element's attributes,
 * namespace declarations among them as xmlns attributes, form a doubly linked list: the head is
 * held in the ATTR field, and each member points back through OWNER, PREV and NEXT. Every lookup
 * by name walks that list from the head. The set and remove methods check modifiability first,
 * then link or unlink records through addAttribute and unlinkAttribute, which keep the head and
 * the back links consistent. Namespace lookups climb through the parent elements, reading each
 * element's own name and its xmlns attributes.
 */
package xDB.core;

import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.dom.interfaces.MinetraNamedNodeMapIf;
import com.minetra.dom.interfaces.MinetraNodeIf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A stored element. Its attributes (namespace declarations among them, as xmlns attributes) are
 * a list of AttributeNode records that starts at field 7.
 */
public class ElementNode extends NamedNodeBase implements MinetraElementIf {

    static final String XMLNS = "http://www.w3.org/2000/xmlns/";

    static final String XML = "http://www.w3.org/XML/1998/namespace";

    static final String XLINK = "http://www.w3.org/1999/xlink";

    public ElementNode(Page page, int slot) {
        super(page, slot);
    }

    static ElementNode create(DocumentNode doc, String namespaceURI, String qname, boolean levelOne) {
        // The record is allocated in the document's session and storage before its name is set;
        // nothing here attaches it to a parent.
        ElementNode e = (ElementNode) lookup(doc.getSession(), newRecord(doc.getSession(), doc.getStorageId(),
                NodeRegistry.ELEMENT));
        e.initName(doc, namespaceURI, qname, levelOne);
        return e;
    }

    public short getNodeType() {
        return ELEMENT_NODE;
    }

    public String getTagName() {
        return getNodeName();
    }

    /** The parent if it is an element. */
    ElementNode parentElement() {
        DomNodeBase parent = getParent();
        return parent instanceof ElementNode ? (ElementNode) parent : null;
    }

    @Override
    DomNodeBase copyInto(DocumentNode doc) {
        // Copies only the name and the attributes, not the children. Each attribute is copied into
        // doc and appended in turn, so the copy keeps the original attribute order.
        ElementNode copy = (ElementNode) lookup(doc.getSession(), newRecord(doc.getSession(), doc.getStorageId(),
                NodeRegistry.ELEMENT));
        copyNameTo(copy, doc);
        for (AttributeNode a = getFirstAttribute(); a != null; a = a.getNextAttribute())
            copy.addAttribute((AttributeNode) a.copyInto(doc));
        return copy;
    }

    /* ------------------------------------------------------------------
     *  Attribute list
     * ------------------------------------------------------------------ */

    public AttributeNode getFirstAttribute() {
        return (AttributeNode) getNode(ATTR);
    }

    public boolean hasAttributes() {
        // Tests the stored reference for zero rather than loading the first attribute record.
        return getRef(ATTR) != 0L;
    }

    List<AttributeNode> attributeList() {
        // A snapshot, not a live view; the attribute map's getLength builds one on each call,
        // walking the whole list.
        List<AttributeNode> list = new ArrayList<AttributeNode>();
        for (AttributeNode a = getFirstAttribute(); a != null; a = a.getNextAttribute())
            list.add(a);
        return list;
    }

    /** Links a free attribute at the end of the list. */
    void addAttribute(AttributeNode attr) {
        // The whole list is walked to find the tail, so adding n attributes one at a time takes
        // quadratic steps. NEXT of attr is not cleared here, so attr must already be free with no
        // links.
        AttributeNode last = null;
        for (AttributeNode a = getFirstAttribute(); a != null; a = a.getNextAttribute())
            last = a;
        attr.setNode(OWNER, this);
        attr.setNode(PREV, last);
        if (last == null)
            setNode(ATTR, attr);
        else
            last.setNode(NEXT, attr);
    }

    void unlinkAttribute(AttributeNode attr) {
        // When prev is null, attr was the head and ATTR moves on to next. All three links of attr
        // are cleared afterwards, so it can be added again elsewhere.
        DomNodeBase prev = attr.getNode(PREV), next = attr.getNode(NEXT);
        if (prev == null)
            setNode(ATTR, next);
        else
            prev.setNode(NEXT, next);
        if (next != null)
            next.setNode(PREV, prev);
        attr.setNode(OWNER, null);
        attr.setNode(PREV, null);
        attr.setNode(NEXT, null);
    }

    private AttributeNode findByName(String name) {
        for (AttributeNode a = getFirstAttribute(); a != null; a = a.getNextAttribute())
            if (a.getNodeName().equals(name))
                return a;
        return null;
    }

    private AttributeNode findByNameNS(String namespaceURI, String localName) {
        for (AttributeNode a = getFirstAttribute(); a != null; a = a.getNextAttribute())
            if (a.hasName(namespaceURI, localName))
                return a;
        return null;
    }

    /* ------------------------------------------------------------------
     *  org.w3c.dom.Element
     * ------------------------------------------------------------------ */

    public String getAttribute(String name) {
        AttributeNode a = findByName(name);
        return a == null ? "" : a.getValue();
    }

    public void setAttribute(String name, String value) {
        checkModifiable();
        AttributeNode a = findByName(name);
        if (a == null) {
            // A new attribute is made without a namespace and goes at the end of the list; an
            // existing one keeps its place and only its value changes.
            a = AttributeNode.create(getDocument(), null, name, true);
            addAttribute(a);
        }
        a.setValue(value);
    }

    public void removeAttribute(String name) {
        checkModifiable();
        AttributeNode a = findByName(name);
        if (a != null)
            unlinkAttribute(a);
    }

    public AttributeNode getAttributeNode(String name) {
        return findByName(name);
    }

    public Attr setAttributeNode(Attr attr) {
        // Finds the attribute to replace by the qualified name of the new one.
        return setAttr(attr, findByName(attr.getName()));
    }

    public Attr removeAttributeNode(Attr attr) {
        checkModifiable();
        // Only an attribute whose owner is this very element can be removed; any other raises
        // NOT_FOUND_ERR.
        if (!(attr instanceof AttributeNode) || !equals(((AttributeNode) attr).getOwnerElement()))
            throw new DOMException(DOMException.NOT_FOUND_ERR, attr.getName() + " is not an attribute of " + getTagName());
        unlinkAttribute((AttributeNode) attr);
        return attr;
    }

    /** Puts an attribute of this document on the element without the DOM's checks (update expressions). */
    public void attachAttribute(Attr attr) {
        // Skips the modifiability and ownership checks, so attr must be a free attribute of this
        // document.
        addAttribute((AttributeNode) attr);
    }

    /** Takes an attribute off the element without the DOM's checks (update expressions). */
    public void detachAttribute(Attr attr) {
        // Does nothing when the attribute is not owned by this element.
        if (attr instanceof AttributeNode && equals(((AttributeNode) attr).getOwnerElement()))
            unlinkAttribute((AttributeNode) attr);
    }

    public NodeList getElementsByTagName(String name) {
        return nodeList(name, null, false);
    }

    public String getAttributeNS(String namespaceURI, String localName) {
        AttributeNode a = findByNameNS(namespaceURI, localName);
        return a == null ? "" : a.getValue();
    }

    public void setAttributeNS(String namespaceURI, String qualifiedName, String value) {
        checkModifiable();
        // The match is by namespace and local part, so setting "a:x" when "b:x" exists in the same
        // namespace keeps that node, changes its prefix to a, and then sets its value.
        AttributeNode a = findByNameNS(namespaceURI, localPart(qualifiedName));
        if (a == null) {
            a = AttributeNode.create(getDocument(), namespaceURI, qualifiedName, false);
            addAttribute(a);
        } else if (!a.getNodeName().equals(qualifiedName)) {
            a.setPrefix(getPrefix(qualifiedName));
        }
        a.setValue(value);
    }

    public void removeAttributeNS(String namespaceURI, String localName) {
        checkModifiable();
        AttributeNode a = findByNameNS(namespaceURI, localName);
        if (a != null)
            unlinkAttribute(a);
    }

    public AttributeNode getAttributeNodeNS(String namespaceURI, String localName) {
        return findByNameNS(namespaceURI, localName);
    }

    public Attr setAttributeNodeNS(Attr attr) {
        // An attribute without a local name is matched by its qualified name instead.
        return setAttr(attr, attr.getLocalName() == null ? findByName(attr.getName())
                : findByNameNS(attr.getNamespaceURI(), attr.getLocalName()));
    }

    /** Puts an attribute of this document in place of old; returns old. */
    private Attr setAttr(Attr attr, AttributeNode old) {
        checkModifiable();
        // Only AttributeNode records in the same storage are accepted; anything else raises
        // WRONG_DOCUMENT_ERR.
        if (!(attr instanceof AttributeNode) || !sameStorage((AttributeNode) attr))
            throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "The attribute belongs to another document");
        AttributeNode a = (AttributeNode) attr;
        // Setting the attribute that is already in place changes nothing and returns null.
        if (a.equals(old))
            return null;
        ElementNode owner = a.getOwnerElement();
        if (owner != null)
            throw new DOMException(DOMException.INUSE_ATTRIBUTE_ERR, a.getName() + " belongs to another element");
        if (old != null)
            unlinkAttribute(old);
        addAttribute(a);
        return old;
    }

    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
        return nodeList(localName, namespaceURI, true);
    }

    public boolean hasAttribute(String name) {
        return findByName(name) != null;
    }

    public boolean hasAttributeNS(String namespaceURI, String localName) {
        return findByNameNS(namespaceURI, localName) != null;
    }

    public void setIdAttribute(String name, boolean isId) {
        setIdAttributeNode(findByName(name), isId);
    }

    public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) {
        setIdAttributeNode(findByNameNS(namespaceURI, localName), isId);
    }

    public void setIdAttributeNode(Attr attr, boolean isId) {
        // A null from the name lookups lands here too and raises NOT_FOUND_ERR.
        if (attr == null || !equals(((AttributeNode) attr).getOwnerElement()))
            throw new DOMException(DOMException.NOT_FOUND_ERR, "No such attribute of " + getTagName());
        ((AttributeNode) attr).setFlag(ID_ATTRIBUTE, isId);
    }

    /** The attributes as a live map. */
    @Override
    public MinetraNamedNodeMapIf getAttributes() {
        // Live because every method walks the current list, so changes to the element show at
        // once.
        return new NodeLookupMap() {
            public MinetraNodeIf getNamedItemNS(String namespaceURI, String localName) {
                return findByNameNS(namespaceURI, localName);
            }

            public DomNodeBase findNode(String name) {
                return findByName(name);
            }

            public Node getNamedItem(String name) {
                return findNode(name);
            }

            public Node setNamedItem(Node arg) {
                return setAttributeNode((Attr) arg);
            }

            public Node removeNamedItem(String name) {
                // A missing name raises NOT_FOUND_ERR. The removal goes through
                // removeAttributeNode, which also checks modifiability.
                AttributeNode a = findByName(name);
                if (a == null)
                    throw new DOMException(DOMException.NOT_FOUND_ERR, name);
                return removeAttributeNode(a);
            }

            public DomNodeBase nodeAt(int index) {
                AttributeNode a = getFirstAttribute();
                // Stops early at the end of the list, so an index past the end gives null; a
                // negative index also gives null.
                for (int i = 0; a != null && i < index; i++)
                    a = a.getNextAttribute();
                return index < 0 ? null : a;
            }

            public Node item(int index) {
                return nodeAt(index);
            }

            public int getLength() {
                return attributeList().size();
            }

            public Node setNamedItemNS(Node arg) {
                return setAttributeNodeNS((Attr) arg);
            }

            public Node removeNamedItemNS(String namespaceURI, String localName) {
                AttributeNode a = findByNameNS(namespaceURI, localName);
                if (a == null)
                    throw new DOMException(DOMException.NOT_FOUND_ERR, localName);
                return removeAttributeNode(a);
            }
        };
    }

    public MinetraNamedNodeMapIf getAttributeMap() {
        return getAttributes();
    }

    public MinetraNamedNodeMapIf getAttributeNodes() {
        return getAttributes();
    }

    /* ------------------------------------------------------------------
     *  Namespaces
     * ------------------------------------------------------------------ */

    /** The namespace declarations of this element. */
    public Iterator<Namespace> getNamespaces() {
        return new NamespaceDeclarationIterator(this);
    }

    public Iterator<Namespace> getNamespaceNodes() {
        return getNamespaces();
    }

    /** The namespaces in scope: the nearest declaration of each prefix, undeclarations left out. */
    public Iterator<Namespace> namespaceIterator() {
        // Elements are visited nearest first and a prefix already present is skipped, so the
        // nearest declaration wins. Undeclarations are dropped only afterwards, so they still hide
        // outer ones: a child's xmlns:p="" over a parent's xmlns:p="u" leaves p out entirely.
        Map<String, Namespace> scope = new LinkedHashMap<String, Namespace>();
        for (ElementNode e = this; e != null; e = e.parentElement())
            for (Iterator<Namespace> i = e.getNamespaces(); i.hasNext();) {
                Namespace ns = i.next();
                if (!scope.containsKey(ns.getNodeName()))
                    scope.put(ns.getNodeName(), ns);
            }
        List<Namespace> result = new ArrayList<Namespace>();
        for (Namespace ns : scope.values())
            if (!ns.getNodeValue().isEmpty())
                result.add(ns);
        return result.iterator();
    }

    @Override
    public String lookupNamespaceURI(String prefix) {
        // The xml and xmlns prefixes are bound without any declaration.
        if ("xml".equals(prefix))
            return XML;
        if ("xmlns".equals(prefix))
            return XMLNS;
        for (ElementNode e = this; e != null; e = e.parentElement()) {
            String p = e.getPrefix();
            // The element's own name counts as a binding and is checked before its declarations on
            // each level.
            if (e.getNamespaceURI() != null && (prefix == null ? p == null : prefix.equals(p)))
                return e.getNamespaceURI();
            // A default namespace declaration is the xmlns attribute with local name "xmlns". An
            // empty value undeclares the prefix, which gives null and ends the climb.
            AttributeNode decl = prefix == null ? e.findByNameNS(XMLNS, "xmlns") : e.findByNameNS(XMLNS, prefix);
            if (decl != null)
                return decl.getValue().isEmpty() ? null : decl.getValue();
        }
        return null;
    }

    @Override
    public String lookupPrefix(String namespaceURI) {
        // A null namespace has no prefix.
        if (namespaceURI == null)
            return null;
        for (ElementNode e = this; e != null; e = e.parentElement()) {
            if (namespaceURI.equals(e.getNamespaceURI()) && e.getPrefix() != null)
                return e.getPrefix();
            // The default declaration is passed over because its prefix is null. A declared prefix
            // is returned only if lookupNamespaceURI from this element still maps it to the URI,
            // so a prefix redeclared nearer in is not returned.
            for (AttributeNode a = e.getFirstAttribute(); a != null; a = a.getNextAttribute())
                if (XMLNS.equals(a.getNamespaceURI()) && a.getPrefix() != null && namespaceURI.equals(a.getValue())
                        && namespaceURI.equals(lookupNamespaceURI(a.getLocalName())))
                    return a.getLocalName();
        }
        return null;
    }

    /** Whether the element is an XLink (it has an xlink:type or xlink:href attribute). */
    public boolean isLink() {
        // Either attribute alone, in the XLink namespace, is enough.
        return hasAttributeNS(XLINK, "type") || hasAttributeNS(XLINK, "href");
    }
}
