/*
 * A thread, meant to run at shutdown, that closes the store of the given PageIdUtil and logs its
 * progress at FINE level.
 */
package xDB.core;

public final class ShutdownThread
    extends Thread
{
    private static final java.util.logging.Logger logger = java.util.logging.Logger.getLogger(ShutdownThread.class.getName());
    private static final java.util.logging.Level level = java.util.logging.Level.FINE;
    private final PageIdUtil server;

    public ShutdownThread(PageIdUtil srv)
    {
        super("Shutdown thread");
        server = srv;
    }

    @Override
    public void run()
    {
        try
        {
            logger.log(level, "Running shutdown hook");
            server.getStore().close();
        }
        catch (Throwable t)
        {
            logger.log(level, "Exception in shutdown hook", t);
        }
    }
}
