package com.minetra.util.interfaces;

/**
 * Loads the rows of an SQL query into a document.
 */
public interface MinetraSQLDataLoaderIf extends MinetraExternalDataLoaderIf
{
    /**
     * The class name of the JDBC driver to load.
     */
    void setDriver(String driver);

    /**
     * Runs the select statement and appends its rows to the target element.
     */
    void loadSQLData(String select);
}
