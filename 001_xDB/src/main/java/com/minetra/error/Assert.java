package com.minetra.error;

/**
 * Checks of arguments and conditions that throw a MinetraException when they fail.
 */
public final class Assert
{
    private static final int INVALID_ARGUMENT = 100;

    private Assert()
    {
    }

    /**
     * Throws a MinetraException with the code and message when the condition is false.
     */
    public static void isTrue(boolean condition, int errorCode, String message)
    {
        if (!condition)
            throw new MinetraException(errorCode, message);
    }

    public static void paramNotNull(Object value, String name)
    {
        if (value == null)
            throw new MinetraException(INVALID_ARGUMENT, "parameter " + name + " must not be null");
    }

    public static void paramNotEmpty(String value, String name)
    {
        if (value != null && value.isEmpty())
            throw new MinetraException(INVALID_ARGUMENT, "parameter " + name + " must not be empty");
    }
}
