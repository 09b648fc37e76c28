package xDB.core;

import com.minetra.error.xquery.MinetraXQueryTypeException;

import javax.xml.namespace.QName;

/** Node constructor for attribute nodes. */
public class AttributeConstructor
		extends ComputedNameExpression {

	/** Construct an expression used to represent attribute.
         * @param info The information about this expression.
	 * @param scope the prolog at the point of the expression
	 * @param name The expression used to define the name of the attribute
	 * @param value the expression for the value of the resulting attribute
	 * @param attrType qualified name passed to the base expression
	 */
	public AttributeConstructor(ExpressionInfo info, Prolog.Scope scope, Argument name, Argument value, QName attrType) {
		super(info, name, value, scope, attrType);
	}

	@Override
	public SequenceType getResultType() {
		return SequenceType.of((short) 2, null, (short) 507, (short) 0);
	}

	@Override
	public ItemSequence evaluate(DynamicContext ctx, boolean ordered) {
        return new AttributeResult(ctx);
	}

	/** Result of the attribute constructor evaluation. */
	private final class AttributeResult extends ResultIterator {

        private AttributeResult(DynamicContext ctx) {
            super(AttributeConstructor.this.info, ctx);
        }
		
        /** Materialize the result.
         * @return The attribute item from the result sequence.
         */
        @Override
        public Item materialize() {
            QNameValue qname = resolveName(context, false);

            DocumentNode document = context.getDocument();

            String uri = qname.getURI();
            String nodename = qname.getQName();
            // An unprefixed attribute named xmlns is put in the xmlns namespace.
            if (uri.length() == 0 && "xmlns".equals(nodename))
                uri = "http://www.w3.org/2000/xmlns/";

            boolean isNSDeclaration = qname.getPrefix().equals("xmlns");
            if (isNSDeclaration) {
                // Declaring the prefixes xml or xmlns raises XQST0070.
                String localname = qname.getLocalName();
                if (localname.equals("xml") || localname.equals("xmlns"))
                    throw new MinetraXQueryTypeException(AttributeConstructor.this.info, "XQST0070", "Trying to redeclare prefix " + localname);
            }

            AttributeNode attr;
            // xml:id is created as an ID attribute. All other names get a plain attribute.
            if ("xml:id".equals(nodename)) {
                attr = document.createIDAttributeNS(uri, nodename);
            } else {
                attr = document.createAttributeNS(uri, nodename);
            }

            // The content is atomized and concatenated into one value.
            ItemSequence res = contentExpr.evaluate(context, true).atomize();
            Item val;
	boolean wasLiteralContent = true;
            
            StringBuilder value = new StringBuilder();

            while ((val = res.nextItem()) != null) {
                boolean isLiteralContent = val.getNodeType() == 400;
                // A single space is added only between two adjacent items that are both not of
                // node type 400. For example, values 1 and 2 give "1 2", while items of type 400
                // join with no separator.
                if (!wasLiteralContent && !isLiteralContent) {
                    value.append(' ');
                }
		wasLiteralContent = isLiteralContent;
                value.append(val.asString());
            }
            
            String result = value.toString();
            attr.setValue(result);
            
            return attr;
        }

        /** Returns whether or not this result consists of nodes. */
        @Override
        public boolean isNodeResult() {
            // Always true: the result is the attribute node itself.
            return true;
        }
    };

}
