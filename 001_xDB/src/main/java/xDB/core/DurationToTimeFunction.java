/*
 * Converts a duration into a StringItem built from its whole minutes and leftover seconds, or
 * returns no item when the duration is undefined.
 */
package xDB.core;

public class DurationToTimeFunction extends ItemFunction
{
    private static final SequenceType [] argumentTypes =
    { SequenceType.make( (short)339, (short)3 ) };

    public boolean acceptsArity( int nargs )
    {
        return ( nargs == 1 );
    }

    @Override
    public Item evaluate( ExpressionInfo info, DynamicContext context, Item [] args )
    {
        DurationValue v = args[0].asDuration();
        if ( v.isDefined() )
        {
            // For 125 total seconds the item gets 2 and 5.
            return new StringItem( 0, v.getTotalSeconds() / 60, v.getTotalSeconds() % 60, 0, 0 );
        }
        return null;
    }

    public SequenceType getSignature()
    {
        return SequenceType.make( (short)346, (short)3 );
    }

    @Override
    public SequenceType [] getArgumentTypes( int arity )
    {
        return argumentTypes;
    }
}
