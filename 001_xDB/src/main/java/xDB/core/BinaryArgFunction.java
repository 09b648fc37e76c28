/*
 * Two-argument item function whose result is the first argument combined with the second through
 * combine. Its argument and return types are fixed atomic codes.
 */
package xDB.core;

public class BinaryArgFunction extends ItemFunction {

    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }
    
    @Override
    public Item evaluate(ExpressionInfo info, final DynamicContext context, Item[] args) {
        return args[0].combine(info, args[1]);
    }
    
    public SequenceType getReturnType(){
        return SequenceType.atomic((short) 337);
    }
    
    private final static SequenceType[] argTypes = new SequenceType[]{
        SequenceType.atomic((short) 337),
        SequenceType.atomic((short) 345)
    };
    
    @Override
    public SequenceType[] getArgTypes(int argc){
        // The same two-entry array is returned whatever argc is; acceptsArgCount already limits
        // calls to two arguments.
        return argTypes;
    }

}
