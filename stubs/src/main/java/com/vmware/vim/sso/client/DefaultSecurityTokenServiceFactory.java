// Stand-in for the sign-in service's token client library, which no registry serves: creates the
// token service client. The sign-in service is an outside server that is not rebuilt; this client
// issues tokens from the stand-in's settings (com.vmware.vim.sso.SsoDirectory, read anew for each
// token): for a configured user and its password, or for the solution user whose certificate is the
// holder-of-key certificate, and refuses with SsoException otherwise.
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.SsoDirectory;
import com.vmware.vim.sso.client.exception.SsoException;

import java.util.ArrayList;
import java.util.List;

public final class DefaultSecurityTokenServiceFactory {
   private DefaultSecurityTokenServiceFactory() {
   }

   public static SecurityTokenService getSecurityTokenService(
         final SecurityTokenServiceConfig config) {
      return new SecurityTokenService() {
         @Override
         public SamlToken acquireToken(String user, String password, TokenSpec spec)
               throws SsoException {
            SsoDirectory dir = SsoDirectory.load();
            PrincipalId subject = dir.parse(user);
            String expected = dir.getPassword(subject);
            if (expected == null || !expected.equals(password)) {
               throw new SsoException("Invalid credentials for " + subject);
            }
            return new Token(subject, dir, false);
         }

         @Override
         public SamlToken acquireTokenByCertificate(TokenSpec spec) throws SsoException {
            if (config.getHolderOfKeyConfig() == null
                  || config.getHolderOfKeyConfig().getCertificate() == null) {
               throw new SsoException("No holder-of-key certificate configured");
            }
            SsoDirectory dir = SsoDirectory.load();
            String solution = dir.findSolution(config.getHolderOfKeyConfig().getCertificate());
            if (solution == null) {
               throw new SsoException("Certificate not registered for a solution user");
            }
            return new Token(new PrincipalId(solution, dir.getSystemDomain()), dir, true);
         }
      };
   }

   private static class Token implements SamlToken {
      private final PrincipalId _subject;
      private final List<PrincipalId> _groups;
      private final boolean _solution;

      Token(PrincipalId subject, SsoDirectory dir, boolean solution) {
         _subject = subject;
         _groups = new ArrayList<PrincipalId>(dir.findAllParentGroups(subject));
         _solution = solution;
      }

      @Override
      public PrincipalId getSubject() {
         return _subject;
      }

      @Override
      public List<PrincipalId> getGroupList() {
         return _groups;
      }

      @Override
      public boolean isSolution() {
         return _solution;
      }
   }
}
