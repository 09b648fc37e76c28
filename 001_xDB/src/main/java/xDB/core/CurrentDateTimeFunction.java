/*
 * Gives the current date and time of the dynamic context as a date-time value, in the time zone
 * taken from the expression's settings; it accepts only zero arguments.
 */
package xDB.core;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Function without arguments returning the current date and time.
 */
public class CurrentDateTimeFunction extends ItemFunction
{
    private static final SequenceType [] NO_ARGS = new SequenceType[0];

    public boolean acceptsArity(int nargs)
    {
        return nargs == 0;
    }

    @Override
    public Item evaluate(ExpressionInfo info, DynamicContext context, Item [] args)
    {
        GregorianCalendar gc = context.getCurrentDateTime(info.getSetting().getTimeZone(context));
        // Calendar months start at 0, hence the +1; milliseconds become nanoseconds (250 gives
        // 250000000) and the zone offset goes from milliseconds to minutes (3600000 gives 60).
        return new DateTimeValue(gc.get(Calendar.YEAR), gc.get(Calendar.MONTH)+1, gc.get(Calendar.DAY_OF_MONTH),
                gc.get(Calendar.HOUR_OF_DAY), gc.get(Calendar.MINUTE), gc.get(Calendar.SECOND),
                gc.get(Calendar.MILLISECOND)*1000000,
                gc.get(Calendar.ZONE_OFFSET)/60000, true, gc.get(Calendar.ZONE_OFFSET)==0);
    }


    public SequenceType getResultType()
    {
        return SequenceType.of((short) 337);
    }

    @Override
    public SequenceType [] getArgTypes(int argc)
    {
        return NO_ARGS;
    }

}
