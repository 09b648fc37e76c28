package xDB.core;

/** An xs:integer of an int (the position a predicate sees). */
public class PositionValue extends IntegerValue
{
    public PositionValue(int value)
    {
        super(value);
    }
}
