package com.vmware.vim.query.server.query;

/**
 * How a run of a query ended.
 */
public interface ExecutionStatus {
   boolean hasFailed();
}
