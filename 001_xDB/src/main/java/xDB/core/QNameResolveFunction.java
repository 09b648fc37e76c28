/*
 * Resolves a lexical QName string against an element node. The first argument's string value is
 * trimmed and passed with the element to QNameValue.resolve, whose result is returned as is.
 */
package xDB.core;

public class QNameResolveFunction extends ItemFunction {

    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }
    
    @Override
    public Item evaluate(ExpressionInfo info, final DynamicContext context, Item[] args) {
        // An absent first argument yields null without looking at the element.
        if (args[0] == null) return null;
        String qname = args[0].asString().trim();
        ElementNode e = (ElementNode)args[1];
        return QNameValue.resolve(e, qname, true);
    }

    @Override
    public boolean dependsOnFocus(){ return false; }

    public SequenceType getReturnType(){
        return SequenceType.atomicWithOccurrence((short) 332, (short) 3);
    }

    /**
     * The second entry declares an element node, which matches the ElementNode cast in evaluate.
     */
    private final static SequenceType[] argTypes = new SequenceType[]{
        SequenceType.atomicWithOccurrence((short) 318, (short) 3),        
        SequenceType.node((short) 1, (short) 0)
    };
    
    @Override
    public SequenceType[] getArgTypes(int argc) {
        return argTypes;
    }

}
