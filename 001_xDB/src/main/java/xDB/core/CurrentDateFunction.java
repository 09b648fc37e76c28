/*
 * Builds the current xs:date from the context's calendar for the expression's time zone and takes
 * no arguments.
 */
package xDB.core;

import java.util.GregorianCalendar;

public class CurrentDateFunction extends ItemFunction {

    private static final SequenceType[] EMPTY_SIGNATURES = new SequenceType[0];

    public boolean acceptsArgCount(int nargs) {
        return nargs == 0;
    }

    @Override
    public Item evaluate(ExpressionInfo info, DynamicContext context, Item[] args) {
        // ZONE_OFFSET is in milliseconds, so dividing by 60000 gives minutes, e.g. 3600000 becomes
        // 60; the zone is marked specified, and as Z only when the offset is zero.
        GregorianCalendar gc = context.getCalendar(info.getTimeZone().evaluate(context));
        // GregorianCalendar.MONTH starts from 0
        return new DateValue(gc.get(GregorianCalendar.YEAR), gc.get(GregorianCalendar.MONTH) + 1, gc.get(GregorianCalendar.DATE), gc.get(GregorianCalendar.ZONE_OFFSET) / 60000, true,
                gc.get(GregorianCalendar.ZONE_OFFSET) == 0);
    }

    public SequenceType getSignature() {
        return SequenceType.create((short) 339);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return EMPTY_SIGNATURES;
    }

}
