package com.minetra.core.interfaces;

import com.minetra.query.interfaces.MinetraXQueryCompilerIf;

/**
 * A session of a driver: it connects as a user to a database (or, with a null database name, to
 * the federation), and does its work in transactions.
 */
public interface MinetraSessionIf
{
    /**
     * Connects as the given user. With a null database name the session connects to the
     * federation only, as the superuser does for backups and administration.
     */
    void connect(String userName, String password, String databaseName);

    /**
     * In read-only mode, transactions that are begun cannot change data.
     */
    void setReadOnlyMode(boolean readOnly);

    /**
     * Returns the database the session is connected to.
     */
    MinetraDatabaseIf getDatabase();

    /**
     * Returns the federation the session belongs to.
     */
    MinetraFederationIf getFederation();

    void begin();

    void commit();

    void rollback();

    /**
     * Returns whether a transaction is open.
     */
    boolean isOpen();

    /**
     * Associates the session with the current thread.
     */
    void join();

    /**
     * Ends the association of the session with the current thread.
     */
    void leave();

    /**
     * Ends the session; it cannot be used afterwards.
     */
    void terminate();

    /**
     * Sets how long lock requests wait, in milliseconds.
     */
    void setWaitOption(int waitOption);

    MinetraXQueryCompilerIf createXQueryCompiler();
}
