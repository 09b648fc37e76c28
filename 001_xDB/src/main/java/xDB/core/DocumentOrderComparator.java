/*
 * Orders DOM locations (nodes, attributes, namespaces, points and ranges) in document order
 * through one shared comparator instance. compareLocations handles nulls, equality and a
 * cross-document shortcut, then switches on both node type codes to pick a pairwise helper. When a
 * helper takes its arguments in reverse order, the result is negated so the sign still describes
 * n1 relative to n2. The helpers reduce every case to compareNodes. That method lifts both nodes
 * to a common parent and then scans siblings, or defers to a LibraryNode parent.
 */
package xDB.core;

import java.util.Comparator;
import java.util.Iterator;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A <code>Comparator</code> implementation that compares nodes, points
 * and ranges in document order.
 */
public final class DocumentOrderComparator implements Comparator<DomNode>
{
	/** The <tt>DocumentOrderComparator</tt> */
	private static DocumentOrderComparator instance;

	/**
	 * Returns the <tt>DocumentOrderComparator</tt>
	 * @return the <tt>DocumentOrderComparator</tt>
	 */
	public static DocumentOrderComparator getInstance()
	{
		// The instance is created on the first call, and every later call returns that same
		// object.
		if( instance == null ) {
			instance = new DocumentOrderComparator();
		}
		return instance;
	}

	/**
	 * Default constructor. Clients must use {@link #getInstance()} to
	 * retrieve the <tt>DocumentOrderComparator</tt> singleton.
	 */
	private DocumentOrderComparator() {}

	/**
	 * Compares and orders two nodes in <i>document order</i>.
	 * @param o1 the first node.
	 * @param o2 the second node.
	 * @return if <tt>o1</tt> follows <tt>o2</tt> returns 1;
	 * if <tt>o1</tt> precedes <tt>o2</tt> returns -1;
	 * return 0 in case of equality.
	 */
	public int compare(DomNode o1, DomNode o2)
	{
		// Delegating to the static method means sorting and direct calls follow identical rules.
		return compareLocations(o1, o2);
	}

	/**
	 * Compare the DOM locations <tt>n1</tt> and <tt>n2</tt>.
	 * Compares the owner documents when the locations belong to different
	 * documents and exactly one of them is a point and exactly one of them
	 * is a range.
	 * @param n1 DOM location 1
	 * @param n2 DOM location 2
	 * @return 1 when resp. <tt>n1/n2</tt> follows/precedes resp.
	 * <tt>n2/n1</tt> in document order
	 */
	public static int compareLocations(DomNode n1, DomNode n2)
	{
		// Nulls sort after non-null locations. When both arguments are null, this first check wins
		// and the result is 1.
		if (n1 == null) {
			return 1;
		} else if (n2 == null) {
			return -1;
		} else if( n1.equals(n2) ) {
			return 0;
		} else {
			DocumentNode d1 = (DocumentNode) n1.getOwnerDocument();
			DocumentNode d2 = (DocumentNode) n2.getOwnerDocument();
			// The owner-document shortcut needs different documents (compared by reference),
			// exactly one ContainerPoint and exactly one Range in the pair.
			if( d1 != d2 && ((n1 instanceof ContainerPoint) ^ (n2 instanceof ContainerPoint)) &&
						((n1 instanceof Range) ^ (n2 instanceof Range)) )
			{ // compare the owner documents if applicable 
				// A location with no owner document stands in for itself in the comparison.
				DomNodeBase node1 = (DomNodeBase) ((d1 != null) ? d1 : n1);
				DomNodeBase node2 = (DomNodeBase) ((d2 != null) ? d2 : n2);
				return compareNodes(node1, node2);
			} else {
				// Each pair of type codes maps to one helper. For example, an attribute n1 against
				// an element n2 calls compareNodeToAttr(n2, n1), and the result is multiplied by
				// -1.
				short n1Type = n1.getNodeType();
				short n2Type = n2.getNodeType();
				switch (n1Type) {
					case Node.ELEMENT_NODE:
						switch (n2Type) {
							// The codes 301, 302 and 202 are cast to ContainerPoint, Range and
							// Namespace here and in every branch below.
							case 301:
								return compareNodeToPoint((DomNodeBase)n1,(ContainerPoint)n2);
							case 302:
								return compareNodeToRange((DomNodeBase)n1,(Range)n2);
							case Node.ATTRIBUTE_NODE:
								return compareNodeToAttr((DomNodeBase)n1,(AttributeNode)n2);
							case 202:
								return compareNodeToNamespace((DomNodeBase)n1,(Namespace)n2);
							case Node.ELEMENT_NODE:
							default:
								return compareNodes((DomNodeBase)n1,(DomNodeBase)n2);
						}
					case Node.ATTRIBUTE_NODE:
						switch (n2Type) {
							case Node.ELEMENT_NODE:
								return -1 *compareNodeToAttr((DomNodeBase)n2,(AttributeNode)n1);
							case 202:
								return compareAttrToNamespace((AttributeNode)n1,(Namespace)n2);
							case 301:
								return compareAttrToPoint((AttributeNode)n1,(ContainerPoint)n2);
							case 302:
								return compareAttrToRange((AttributeNode)n1,(Range)n2);
							case Node.ATTRIBUTE_NODE:
								return compareAttrs((AttributeNode)n1,(AttributeNode)n2);
							default:
								return -1 * compareNodeToAttr((DomNodeBase)n2,(AttributeNode)n1);
						}
					case 202:
						switch (n2Type) {
							case 301:
								return compareNamespaceToPoint((Namespace)n1,(ContainerPoint)n2);
							case 302:
								return compareNamespaceToRange((Namespace)n1,(Range)n2);
							case Node.ELEMENT_NODE:
								return -1 * compareNodeToNamespace((DomNodeBase)n2,(Namespace)n1);
							case Node.ATTRIBUTE_NODE:
								return -1 * compareAttrToNamespace((AttributeNode)n2, (Namespace)n1);
							case 202:
								return compareNamespaces((Namespace)n1,(Namespace)n2);
							default:
								return -1 * compareNodeToNamespace((DomNodeBase)n2,(Namespace)n1);
						}
					case 301:
						switch (n2Type) {
							case Node.ELEMENT_NODE:
								return -1 * compareNodeToPoint((DomNodeBase)n2,(ContainerPoint)n1);
							case Node.ATTRIBUTE_NODE:
								return -1 * compareAttrToPoint((AttributeNode)n2,(ContainerPoint)n1);
							case 202:
								return -1 * compareNamespaceToPoint((Namespace) n2, (ContainerPoint)n1);
							case 302:
								return comparePointToRange((ContainerPoint)n1, (Range)n2);
							case 301:
								return comparePoints((ContainerPoint)n1,(ContainerPoint)n2);
							default:
								return -1 * compareNodeToPoint((DomNodeBase)n2,(ContainerPoint)n1);
						}
					case 302:
						switch (n2Type) {
							case Node.ELEMENT_NODE:
								return -1 * compareNodeToRange((DomNodeBase)n2,(Range)n1);
							case Node.ATTRIBUTE_NODE:
								return -1 * compareAttrToRange((AttributeNode)n2,(Range)n1);
							case 202:
								return -1 * compareNamespaceToRange((Namespace) n2, (Range) n1);
							case 301:
								return -1 * comparePointToRange((ContainerPoint)n2, (Range)n1);
							case 302:
								return compareRanges((Range)n1,(Range)n2);
							default:
								return -1 * compareNodeToRange((DomNodeBase)n2,(Range)n1);
						}
					// Any n1 type not listed above is handled like an element.
					default:
						switch (n2Type) {
							case Node.ELEMENT_NODE:
								return compareNodes((DomNodeBase)n1,(DomNodeBase)n2);
							case 301:
								return compareNodeToPoint((DomNodeBase)n1,(ContainerPoint)n2);
							case 302:
								return compareNodeToRange((DomNodeBase)n1,(Range)n2);
							case Node.ATTRIBUTE_NODE:
								return compareNodeToAttr((DomNodeBase)n1,(AttributeNode)n2);
							case 202:
								return compareNodeToNamespace((DomNodeBase)n1,(Namespace)n2);
							default:
								return compareNodes((DomNodeBase)n1,(DomNodeBase)n2);
						}
				}
			}
		}
	}

	/*
	 * Use this method to decide which of both siblings comes later
	 */
	private static int compareSiblings(Node a, Node b)
	{
		// The scan starts at a itself, so a equal to b yields -1. If b is never reached along the
		// following siblings, the result is 1.
		for (Node n = a ; n != null ; n = n.getNextSibling()) {
			if( n.equals(b) ) {
				return -1;
			}
		}
		return 1;
	}

	/**
	 * Climbs fromLevel - toLevel parents; for example, going from depth 5 to depth 3 calls
	 * getParent twice. No climbing happens when fromLevel is not above toLevel.
	 */
	private static DomNodeBase ancestorAtLevel(DomNodeBase a, int toLevel, int fromLevel)
	{
		while( fromLevel > toLevel ) {
			a = a.getParent();
			fromLevel--;
		}
		return a;
	}

	/*
	 * Compares two nodes in document order.
	 */
	private static int compareNodes(DomNodeBase a, DomNodeBase b)
	{
		// if the nodes do not have the same parents ...
		DomNodeBase prt = a.getParentContainer();
		DomNodeBase other = b.getParentContainer();
		// This is a null-safe test for whether the parent containers differ; when they match, a
		// and b are compared as siblings straight away.
		if( (prt == null) ? (other != null) : (!prt.equals(other)) ) {
			// adjust the level (of nodes)
			int prtLevel = getDepth(a);
			int otherLevel = getDepth(b);
			// The deeper node is lifted to the shallower depth. If it lands on the other node,
			// that node is its ancestor and comes first: a ancestor of b gives -1, b ancestor of a
			// gives 1.
			if( otherLevel > prtLevel ) {
				b = ancestorAtLevel(b, prtLevel, otherLevel);
				if( a.equals(b) ) {
					return -1;
				}
			} else if( otherLevel < prtLevel ) {
				a = ancestorAtLevel(a, otherLevel, prtLevel);
				if( b.equals(a) ) {
					return 1;
				}
			}
			// walk up to the common parent
			prt = a.getParent();
			other = b.getParent();
			// Both nodes climb in lockstep until their parents match, leaving a and b as the
			// children of the common parent that contain the originals. A null parent stops the
			// loop.
			while( prt != null && !prt.equals(other) ) {
		    	a = prt;
		    	b = other;
				prt = a.getParent();
				other = b.getParent();
			}
		}
		// node type 201 parents order their children themselves
		if( prt == null || prt.getNodeType() != 201 ) {
			return compareSiblings(a, b);
		} else {
			return ((LibraryNode) prt).compareChildren(a, b);
		}
	}

	/**
	 * Counts ancestors, so a root has depth 0 and a node with a parent and a grandparent has depth
	 * 2.
	 */
	private static int getDepth(DomNodeBase n)
	{
		DomNodeBase prt = n.getParent();
		int depth = 0;
		while( prt != null ) {
			depth++;
			prt = prt.getParent();
		}
		return depth;
	}

	private static int compareNodeToAttr(DomNodeBase n, AttributeNode a)
	{
		// An attribute sorts right after its owner element and before that element's children.
		// Owner equal to n gives -1, and n as a child of the owner gives 1. Deeper descendants are
		// ordered by comparing n with the owner.
		Element ownerDoc = a.getAttributeOwner();
		if( ownerDoc.equals(n) ) {
			return -1;
		} else if( ownerDoc.equals(n.getParent()) ) {
			return 1;
		} else {
			return compareNodes(n, (DomNodeBase) ownerDoc);
		}
	}

	private static int compareNodeToNamespace(DomNodeBase n, Namespace ns)
	{
		// Namespace nodes follow the same rule as attributes, using the namespace's owner.
		DomNodeBase ownerDoc = ns.getOwner();
		if( ownerDoc.equals(n) ) {
			return -1;
		} else if( ownerDoc.equals(n.getParent()) ) {
			return 1;
		} else {
			return compareNodes(n, ownerDoc);
		}
	}

	private static int compareNodeToPoint(DomNodeBase n, ContainerPoint cp)
	{
		// The node is compared with the point's first node. A tie counts as the node coming first,
		// so this never returns 0.
		DomNodeBase s = cp.getFirstNode();
		if( compareLocations(n, s) <= 0 ) {
			return -1;
		} else {
			return 1;
		}
	}

	private static int compareNodeToRange(DomNodeBase n, Range r)
	{
		// A range is placed by its start point.
		ContainerPoint cp = r.getStart();
		return compareNodeToPoint(n, cp);
	}

	private static int compareAttrs(AttributeNode a, AttributeNode b)
	{
		Element ownerDoc = a.getAttributeOwner();
		Element otherDoc = b.getAttributeOwner();
		// For a shared owner, whichever attribute appears first in getAttributes order comes
		// first. Different owners are ordered by the owner elements.
		if( ownerDoc.equals(otherDoc) ) {
			NamedNodeMap nnm = ownerDoc.getAttributes();
			for (int i = 0; i < nnm.getLength(); i++) {
				Attr attr = (Attr) nnm.item(i);
				if( a.equals(attr) ) {
					return -1;
				} else if( b.equals(attr) ) {
					return 1;
				}
			}
		}
		return compareNodes((DomNodeBase)ownerDoc, (DomNodeBase)otherDoc);
	}

	private static int compareAttrToPoint(AttributeNode a, ContainerPoint b)
	{
		return compareNodeToPoint((DomNodeBase)a, b);
	}

	private static int compareAttrToRange(AttributeNode a, Range b)
	{
		ContainerPoint cp = b.getStart();
		return compareAttrToPoint(a, cp);
	}

	private static int compareAttrToNamespace(AttributeNode a, Namespace ns)
	{
		// With the same owner, a namespace node precedes an attribute, so the attribute side
		// returns 1.
		Element ownerDoc = a.getAttributeOwner();
		DomNodeBase otherDoc = ns.getOwner();
		if( ownerDoc.equals(otherDoc) ) {
			return 1;
		} else {
			return compareNodes((DomNodeBase)ownerDoc, otherDoc);
		}
	}

	private static int compareNamespaces(Namespace a, Namespace b)
	{
		DomNodeBase ownerDoc = a.getOwner();
		DomNodeBase otherDoc = b.getOwner();
		// same owner, look in declaration order
		if( ownerDoc.equals(otherDoc) ) {
			Iterator<Namespace> i = ((ElementNode)ownerDoc).getNamespaceNodes();
			while (i.hasNext()) {
				Namespace n = i.next();
				if( a.getNodeName().equals(n.getNodeName()) ) {
					return -1;
				} else if( b.getNodeName().equals(n.getNodeName()) ) {
					return 1;
				}
			}
		}
		return compareNodes(ownerDoc, otherDoc);
	}

	private static int compareNamespaceToPoint(Namespace n, ContainerPoint cp)
	{
		return compareNodeToPoint((DomNodeBase)n, cp);
	}

	private static int compareNamespaceToRange(Namespace n, Range r)
	{
		ContainerPoint cp = r.getStart();
		return compareNamespaceToPoint(n, cp);
	}

	private static int comparePoints(ContainerPoint a, ContainerPoint b)
	{
		DomNodeBase as = a.getFirstNode();
		DomNodeBase bs = b.getFirstNode();
		// Points on the same first node are ordered by index only when a's kind is 0; any other
		// kind of a makes them equal.
		if( as.equals(bs) ) {
			if( a.getKind() == 0) {
				int aIndex = a.getIndex();
				int bIndex = b.getIndex();
				if( aIndex == bIndex ) {
					return 0;
				} else if( aIndex > bIndex ) {
					return 1;
				} else {
					return -1;
				}
			} else {
				return 0;
			}
		} else {
			// Points on different first nodes are ordered by those nodes.
			return compareLocations(as, bs);
		}
	}

	private static int comparePointToRange(ContainerPoint p, Range r)
	{
		ContainerPoint cp = r.getStart();
		return comparePoints(p, cp);
	}

	private static int compareRanges(Range a, Range b)
	{
		// Ranges are ordered by start point, and end points break ties.
		int comp = comparePoints(a.getStart(), b.getStart());
		if( comp == 0 ) {
			return comparePoints(a.getEnd(), b.getEnd());
		} else {
			return comp;
		}
	}
}
