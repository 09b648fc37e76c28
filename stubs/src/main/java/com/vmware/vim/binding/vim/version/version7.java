// Stand-in for a version marker of the management server's API, which no registry serves: its class
// names the API version a client is created for.
package com.vmware.vim.binding.vim.version;

public final class version7 {
   private version7() {
   }
}
