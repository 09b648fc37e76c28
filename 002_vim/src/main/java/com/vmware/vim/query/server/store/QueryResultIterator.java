package com.vmware.vim.query.server.store;

import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.util.Iterator;

/**
 * The results of a store query. close() ends the query's transaction and gives its session back.
 */
public interface QueryResultIterator extends Iterator<MinetraXQueryValueIf> {
   void close();
}
