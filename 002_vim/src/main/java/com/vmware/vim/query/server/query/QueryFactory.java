/*
 * Turns the text of an XQuery into a query that can be configured and run.
 */
package com.vmware.vim.query.server.query;

public interface QueryFactory {
   Query createQuery(String xquery);
}
