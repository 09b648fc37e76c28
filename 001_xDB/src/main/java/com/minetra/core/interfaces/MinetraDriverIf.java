package com.minetra.core.interfaces;

import javax.net.SocketFactory;

/**
 * A driver opens a federation, either in this process through its bootstrap file or on a server,
 * and creates sessions on it.
 *
 * @see com.minetra.MinetraDriverFactory
 */
public interface MinetraDriverIf
{
    /**
     * Initializes the driver with the default cache size.
     */
    void init();

    /**
     * Initializes the driver with a cache of the given number of pages (0 for the default). A
     * driver that connects to a server makes its connections with the socket factory.
     */
    void init(int cachePages, SocketFactory socketFactory);

    MinetraSessionIf createSession();

    /**
     * Closes the driver and the federation it opened.
     */
    void close();
}
