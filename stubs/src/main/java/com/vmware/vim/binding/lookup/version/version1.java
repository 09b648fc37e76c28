// Stand-in for a version marker of the lookup service's API, which no registry serves: its class
// names the API version a client is created for.
package com.vmware.vim.binding.lookup.version;

public final class version1 {
   private version1() {
   }
}
