/*
 * Base for change-set records kept in page slots. forSlot reads the stored type code, and create
 * maps it to the matching subclass, which then applies, inverts, prints, commits and sizes itself.
 * Static helpers turn a node into a path of positional /node()[i] steps relative to its document,
 * and resolvePath walks such a string back to a node.
 */
package xDB.core;

import com.minetra.error.MinetraException;

import java.util.StringTokenizer;

import org.w3c.dom.Node;

/**
 * <p/>
 * Change set
 * <p/>
 */
public abstract class PageOperation extends PagePrinter {
	public PageOperation(Page page, int slot) {
		super(page, slot);
	}
	public static PageOperation create(Page page, int slot, int type) {
		// Codes 1, 2 and 3 give Add, Rollback and Change operations; any other code throws with
		// the page id and slot in the message.
		switch (type) {
			case 1:
				return new AddOperation(page, slot);
			case 2:
				return new RollbackOperation(page, slot);
			case 3:
				return new ChangeOperation(page, slot);
			default:
				throw new MinetraException(2, "Unknown operation type " + type + " (page: " + page.getPageId() + " slot: " + slot
						+ ")");
		}

	}

	public static PageOperation forSlot(Page page, int slot) {
		int type = readOperationType(page, slot);
		return create(page, slot, type);
	}

	public abstract void apply(DocumentNode document);

	public static String getPath(DomNodeBase node) {
		// A null node gives "", and a node outside any document gives "/".
		if (node == null) {
			return "";
		}
		DocumentNode owner = node.getContainingDocument();
		if (owner == null) {
			return "/";
		} else {
			return buildPath(node, owner);
		}

	}

	/**
	 * Each level counts preceding siblings to get a 1-based position, prepends the step and climbs
	 * to the parent until contextnode is reached, so contextnode must be an ancestor. The third
	 * child of the document's first child gives "/node()[1]/node()[3]".
	 */
	public static String buildPath(DomNodeBase node, DomNodeBase contextnode) {
		StringBuilder result = new StringBuilder();
		DomNodeBase prev;
		do {
			int i = 1;

			while ((prev = node.previousSibling()) != null) {
				node = prev;
				i++;
			}
			result.insert(0, "/node()[" + i + "]");
			node = node.parent();
		} while (!contextnode.equals(node));
		return result.toString();
	}

	/**
	 * Handles five step forms: name[n] is the nth child with that name, node()[n] is childAt(n-1),
	 * text()[n] is the nth text child, text() is the first text child, and a bare name is the
	 * first child with that name. "/node()[1]/node()[3]" resolves through childAt(0) and then
	 * childAt(2).
	 */
	public static DomNodeBase resolvePath(String nodeposition, DomNodeBase contextNode) {
		String elementname;
		StringTokenizer tokenizer = new StringTokenizer(nodeposition, "/");
		String token;
		int index;
		int childcount;
		DomNodeBase nodePointer = contextNode;
		while (tokenizer.hasMoreTokens()) {
			token = tokenizer.nextToken();
			index = token.indexOf('[');
			if (index > -1) {
				elementname = token.substring(0, index);
				childcount = Integer.parseInt(token.substring(index + 1, token.indexOf(']')));
				if (elementname.equals("text()")) {
					//skip to the textchild requested
					nodePointer = nodePointer.firstChild();
					// i counts the text children seen so far, including the current node. For
					// text()[2] with a text first child, i starts at 1, and the loop stops at the
					// next text sibling with i = 2.
					int i = 0;
					if (nodePointer.getNodeType() == Node.TEXT_NODE) {
						i = 1;
					}
					while ((i < childcount) || (nodePointer.getNodeType() != Node.TEXT_NODE)) {
						nodePointer = nodePointer.nextSibling();
						if (nodePointer.getNodeType() == Node.TEXT_NODE) {
							i++;
						}
					}
					continue;
				}
				if (elementname.equals("node()")) {
					nodePointer = nodePointer.childAt(childcount - 1);
					continue;
				}
				//we preset the nodepointer to the element we are looking for
				nodePointer = findChild(nodePointer, elementname);
				// For item[3], findChild gives the first item and two findNextSibling calls move
				// to the third.
				for (int i = 1; i < childcount; i++) {
					nodePointer = findNextSibling(nodePointer, elementname);
				}
			} else if (token.equals("text()")) {
				for (nodePointer = nodePointer.firstChild(); nodePointer.getNodeType() != Node.TEXT_NODE; nodePointer = nodePointer.nextSibling()) {
					//spin
				}
			} else {
				elementname = token;
				nodePointer = findChild(nodePointer, elementname);
			}
		}
		return nodePointer;
	}

	private static DomNodeBase findChild(DomNodeBase node, String name) {
		// Both child and sibling searches return null when no node has the name; only findChild
		// skips document type nodes.
		for (DomNodeBase nodePointer = node.firstChild(); nodePointer != null; nodePointer = nodePointer.nextSibling()) {
			// node type 10 is a document type node
			if (nodePointer.getNodeName().equals(name) && nodePointer.getNodeType() != Node.DOCUMENT_TYPE_NODE) {
				return nodePointer;
			}
		}
		return null;
	}

	private static DomNodeBase findNextSibling(DomNodeBase node, String name) {
		for (DomNodeBase nodePointer = node.nextSibling(); nodePointer != null; nodePointer = nodePointer.nextSibling()) {
			if (nodePointer.getNodeName().equals(name)) {
				return nodePointer;
			}
		}
		return null;
	}

	public abstract PageOperation createInverse(DocumentNode document);

	public abstract void print(NameBase name);

	public void close() {
		releaseSlot();
	}

	public abstract void commit();

	public abstract long size();

}
