package com.minetra;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.error.MinetraException;

import java.lang.reflect.InvocationTargetException;

/**
 * The entry point of the API: hands out drivers and the federation factory. The implementations
 * are found by class name, so this class does not depend on them:
 * <ul>
 * <li>a bootstrap file path opens the federation in this process with {@value #EMBEDDED_DRIVER};</li>
 * <li>a URL "minetra://host:port" connects to a database server with {@value #REMOTE_DRIVER};</li>
 * <li>the federation factory is {@value #FEDERATION_FACTORY}.</li>
 * </ul>
 * The drivers have a public constructor that takes the path or URL, the factory a public
 * constructor without arguments.
 */
public final class MinetraDriverFactory
{
    public static final String URL_PREFIX = "minetra://";

    static final String EMBEDDED_DRIVER = "xDB.core.EmbeddedDriver";
    static final String REMOTE_DRIVER = "xDB.core.RemoteDriver";
    static final String FEDERATION_FACTORY = "xDB.core.FederationFactory";

    /** Error code when a driver cannot be loaded. */
    private static final int NO_DRIVER = 2000;
    /** Error code when no connection to a server can be made. */
    private static final int CONNECTION_FAILED = 2009;

    private MinetraDriverFactory()
    {
    }

    /**
     * Returns a driver for a bootstrap file path or for a URL "minetra://host:port". Call
     * <code>init</code> on it before creating sessions.
     *
     * @throws MinetraException 2009 if there is no driver for servers, 2000 if there is no driver
     *         for bootstrap files
     */
    public static MinetraDriverIf getDriver(String bootstrapPathOrUrl)
    {
        if (bootstrapPathOrUrl.startsWith(URL_PREFIX))
            return (MinetraDriverIf) create(REMOTE_DRIVER, CONNECTION_FAILED, bootstrapPathOrUrl);
        return (MinetraDriverIf) create(EMBEDDED_DRIVER, NO_DRIVER, bootstrapPathOrUrl);
    }

    /**
     * Returns the factory that creates and restores federations.
     */
    public static MinetraFederationFactoryIf getFederationFactory()
    {
        return (MinetraFederationFactoryIf) create(FEDERATION_FACTORY, NO_DRIVER, null);
    }

    private static Object create(String className, int errorCode, String argument)
    {
        Class<?> implementation;
        try
        {
            implementation = Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new MinetraException(errorCode, e, className + " is not available");
        }
        try
        {
            if (argument == null)
                return implementation.getConstructor().newInstance();
            return implementation.getConstructor(String.class).newInstance(argument);
        }
        catch (InvocationTargetException e)
        {
            if (e.getCause() instanceof RuntimeException)
                throw (RuntimeException) e.getCause();
            throw new MinetraException(errorCode, e.getCause(), className);
        }
        catch (ReflectiveOperationException e)
        {
            throw new MinetraException(errorCode, e, className);
        }
    }
}
