package com.vmware.vim.query.server.query;

import com.vmware.vim.query.server.authorization.DocumentFilter;
import com.vmware.vim.query.server.authorization.exception.AuthorizationException;
import com.vmware.vim.vmomi.server.session.Session;

import java.util.Set;

/**
 * Makes the filters that leave out of query results the documents a user may not see, and, given
 * parent ids, the documents that are not below one of them.
 */
public interface FilterFactory {
   DocumentFilter getFilter(Session session, Set<String> parentIds) throws AuthorizationException;

   DocumentFilter getFilter(String username, Set<String> parentIds) throws AuthorizationException;
}
