// Stand-in for the sign-in service's token client library, which no registry serves: a token the
// token service issued, naming its subject and the subject's groups.
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.PrincipalId;

import java.util.List;

public interface SamlToken {
   PrincipalId getSubject();

   List<PrincipalId> getGroupList();

   /** True for a solution user's token. */
   boolean isSolution();
}
