// Stand-in for the Windows logon library (SSPI and account lookup), which no registry serves:
// the server side of an SSPI handshake. SSPI exists only on Windows; on this platform the context
// cannot be created and every call refuses with WinAuthException.
package com.vmware.vim.jwinauth;

public class SSPIServerContext extends SSPIContext {
   private static final long serialVersionUID = 1L;

   public SSPIServerContext(String securityPackage, String principal) throws WinAuthException {
      throw unavailable();
   }

   public void reinitialize() throws WinAuthException {
      throw unavailable();
   }

   /** Takes the client's base64 token; true when the handshake is complete. */
   public boolean accept(String base64Token) throws WinAuthException {
      throw unavailable();
   }

   /** The base64 token to send back while the handshake goes on; none here. */
   public String getChallengeToken() {
      return null;
   }

   public String getClientUserName() throws WinAuthException {
      throw unavailable();
   }

   private static WinAuthException unavailable() {
      return new WinAuthException("SSPI is not available on this platform");
   }
}
