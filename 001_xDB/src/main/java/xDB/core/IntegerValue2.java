package xDB.core;

/** An xs:integer of an int (the position a predicate sees). */
public class IntegerValue2 extends IntegerValue
{
    public IntegerValue2(int value)
    {
        super(value);
    }
}
