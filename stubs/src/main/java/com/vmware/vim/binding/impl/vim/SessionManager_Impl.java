// Stand-in for the management server, which is not rebuilt: sign-in, with sessions kept
// in memory. A password login needs the settings mgmt.userName and mgmt.password (system
// properties); an extension login needs a client key store and the key in mgmt.extensionKey.
// Anything else is refused. A login puts the session cookie into the client's cookie store.
package com.vmware.vim.binding.impl.vim;

import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.impl.ClientImpl;

import java.util.Date;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public class SessionManager_Impl implements SessionManager {
   private static final String SESSION_COOKIE = "vmware_soap_session";
   private static final Set<String> SESSIONS = ConcurrentHashMap.newKeySet();

   private final ClientImpl _client;

   public SessionManager_Impl(ClientImpl client, ManagedObjectReference ref) {
      _client = client;
   }

   @Override
   public void login(String userName, String password, String locale) {
      String user = System.getProperty("mgmt.userName");
      String pwd = System.getProperty("mgmt.password");
      if (user == null || pwd == null || !user.equals(userName) || !pwd.equals(password)) {
         throw new SecurityException("Invalid user name or password");
      }
      setCookie(newSession(), null);
   }

   @Override
   public void loginExtensionByCertificate(String extensionKey, String locale) {
      String key = System.getProperty("mgmt.extensionKey");
      if (_client.getConfiguration().getKeyStore() == null || key == null || !key.equals(extensionKey)) {
         throw new SecurityException("Extension " + extensionKey + " not signed in by its certificate");
      }
      setCookie(newSession(), null);
   }

   @Override
   public void logout() {
      checkLoggedIn(_client);
      SESSIONS.remove(sessionId(_client));
      setCookie("", new Date(0));
   }

   private static String newSession() {
      String id = UUID.randomUUID().toString();
      SESSIONS.add(id);
      return id;
   }

   private void setCookie(String value, Date expiry) {
      BasicClientCookie cookie = new BasicClientCookie(SESSION_COOKIE, value);
      cookie.setDomain(_client.getUri().getHost());
      cookie.setPath("/");
      cookie.setExpiryDate(expiry);
      _client.getHttpClient().getCookieStore().addCookie(cookie);
   }

   private static String sessionId(ClientImpl client) {
      for (Cookie cookie : client.getHttpClient().getCookieStore().getCookies()) {
         if (SESSION_COOKIE.equals(cookie.getName()) && SESSIONS.contains(cookie.getValue())) {
            return cookie.getValue();
         }
      }
      return null;
   }

   /**
    * Refuses a client whose cookie store holds no session of a login.
    */
   static void checkLoggedIn(ClientImpl client) {
      if (sessionId(client) == null) {
         throw new SecurityException("Not logged in");
      }
   }
}
