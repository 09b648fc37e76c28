package com.vmware.vim.query.server.store;

import com.minetra.query.interfaces.MinetraPreparedQueryIf;

/**
 * A query the store has compiled.
 */
public interface PreparedQuery {
   MinetraPreparedQueryIf getCompiledQuery();
}
