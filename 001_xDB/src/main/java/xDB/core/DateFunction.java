package xDB.core;

/**
 * A function of a date or time value, such as the month of a date.
 */
public abstract class DateFunction extends ItemFunction
{
}
