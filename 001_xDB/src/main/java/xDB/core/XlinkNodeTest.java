/*
 * Accepts element nodes and passes them on to the parent filter when no key is set or when the
 * XLink-namespace attribute named by key equals value; process adds the element.
 */
package xDB.core;

import org.w3c.dom.Node;

public class XlinkNodeTest extends ElementFilter<ElementNode> {

	private final String key;

	private final String value;

	public XlinkNodeTest() {
		this(null, null);
	}

	public XlinkNodeTest(String key, String value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public boolean test(Node node) {
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			ElementNode element = (ElementNode) node;
			if (key == null
					|| element.getAttributeNS("http://www.w3.org/1999/xlink", key)
							.equals(value)) {
				return super.test(node);
			}
		}
		return false;
	}

	public void process(Node node) {
		addElement((ElementNode) node);
	}

}
