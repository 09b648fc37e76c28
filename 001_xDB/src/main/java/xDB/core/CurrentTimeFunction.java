package xDB.core;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Returns the current time of the dynamic context as a time value.
 */
public class CurrentTimeFunction extends ItemFunction {

  /**
   * Shared empty array, since this function takes no arguments.
   */
  private static final SequenceType[] NO_ARGS = new SequenceType[] {};

  public boolean isValidArgCount(int nargs) {
    return nargs == 0;
  }

  public Item evaluate(ExpressionInfo info, DynamicContext context, Item[] args) {
    // Build the time value from the calendar fields, with the zone offset in minutes.
    GregorianCalendar gc = context.toCalendar(info.getQueryContext().getCurrentDateTime(context));
    // Milliseconds are scaled to nanoseconds, so 250 becomes 250,000,000. The zone offset is
    // divided from milliseconds into minutes, so 3,600,000 becomes 60. The last flag is set only
    // for a zero offset.
    return new TimeValue(
        gc.get(Calendar.HOUR_OF_DAY), gc.get(Calendar.MINUTE),
        gc.get(Calendar.SECOND), gc.get(Calendar.MILLISECOND) * 1000000,
        gc.get(Calendar.ZONE_OFFSET) / 60000,
        true,
        gc.get(Calendar.ZONE_OFFSET) == 0);
  }

  public SequenceType getReturnType() {
    return SequenceType.single((short) 338);
  }

  public SequenceType[] getArgumentTypes(int argc) {
    return NO_ARGS;
  }
}
