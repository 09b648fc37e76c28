package com.minetra.error;

import com.minetra.messages.MinetraResources;

/**
 * The exception the database throws. It carries an error code; its message is the text the
 * message table (MinetraExceptionResources) holds for the code, followed by the detail: the
 * detail string, the arguments, or else the message of the cause.
 */
public class MinetraException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    private static final String MESSAGES = "com.minetra.error.MinetraExceptionResources";

    private final int errorCode;

    public MinetraException(int errorCode)
    {
        this(errorCode, null, (String) null);
    }

    public MinetraException(int errorCode, String detail)
    {
        this(errorCode, null, detail);
    }

    public MinetraException(int errorCode, Throwable cause)
    {
        this(errorCode, cause, (String) null);
    }

    public MinetraException(int errorCode, Throwable cause, String detail)
    {
        super(buildMessage(errorCode, detail != null ? detail : causeMessage(cause)), cause);
        this.errorCode = errorCode;
    }

    /**
     * The arguments are joined with ", " into the detail.
     */
    public MinetraException(int errorCode, Throwable cause, Object[] args)
    {
        this(errorCode, cause, join(args));
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    private static String causeMessage(Throwable cause)
    {
        if (cause == null)
            return null;
        return cause.getMessage() != null ? cause.getMessage() : cause.toString();
    }

    private static String join(Object[] args)
    {
        if (args == null || args.length == 0)
            return null;
        StringBuilder sb = new StringBuilder();
        for (Object arg : args)
        {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(arg);
        }
        return sb.toString();
    }

    private static String buildMessage(int errorCode, String detail)
    {
        String text = new MinetraResources(MESSAGES).getMessage(errorCode);
        if (text == null)
            text = "Error " + errorCode;
        return detail == null || detail.isEmpty() ? text : text + ": " + detail;
    }
}
