// Stand-in for the SOAP framework's HTTP server, which no registry serves: a Jetty server that
// hosts the servlets it is given on its endpoints (HTTPS where an endpoint has a key store). Before
// each call it finds the caller's session by the session cookie (an unknown caller gets a session
// for that call alone) and asks the Authorizer for the privilege the servlet's path needs
// (System.Anonymous unless set in privileges); a refused call is answered 403.
package com.vmware.vim.vmomi.server.http;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.Authorizer;
import com.vmware.vim.vmomi.server.session.Session;
import com.vmware.vim.vmomi.server.session.SessionManager;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class Server implements AdapterServer {
   private static final Log _log = LogFactory.getLog(Server.class);
   private static final String SESSION_COOKIE = "vmware_soap_session";
   private static final String PRIV_ANONYMOUS = "System.Anonymous";
   private static final ManagedObjectReference SERVICE_INSTANCE = new ManagedObjectReference();

   static {
      SERVICE_INSTANCE.setType("ServiceInstance");
      SERVICE_INSTANCE.setValue("ServiceInstance");
   }

   private List<Endpoint> _endpoints = new ArrayList<Endpoint>();
   private Map<String, Servlet> _servlets = new LinkedHashMap<String, Servlet>();
   private Map<String, String> _privileges = new HashMap<String, String>();
   private SessionManager _sessionManager;
   private Authorizer _authorizer;
   private org.eclipse.jetty.server.Server _jetty;

   public synchronized void start() throws Exception {
      org.eclipse.jetty.server.Server jetty = new org.eclipse.jetty.server.Server();
      for (Endpoint endpoint : _endpoints) {
         jetty.addConnector(createConnector(jetty, endpoint));
      }
      ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
      context.setContextPath("/");
      for (Map.Entry<String, Servlet> entry : _servlets.entrySet()) {
         String path = entry.getKey();
         String privilege = _privileges.containsKey(path) ? _privileges.get(path) : PRIV_ANONYMOUS;
         context.addServlet(new ServletHolder(entry.getValue()), path);
         context.addFilter(new FilterHolder(new CallFilter(privilege)), path,
                           EnumSet.of(DispatcherType.REQUEST));
      }
      jetty.setHandler(context);
      jetty.start();
      _jetty = jetty;
   }

   public synchronized void stop() throws Exception {
      if (_jetty != null) {
         _jetty.stop();
         _jetty = null;
      }
   }

   private ServerConnector createConnector(org.eclipse.jetty.server.Server jetty, Endpoint endpoint)
         throws Exception {
      ServerConnector connector;
      if (endpoint.getKeyStorePath() == null) {
         connector = new ServerConnector(jetty);
      } else {
         KeyStore keyStore = KeyStore.getInstance(endpoint.getKeyStoreType());
         InputStream in = endpoint.getKeyStorePath().openStream();
         try {
            keyStore.load(in, endpoint.getKeyStorePassword().toCharArray());
         } finally {
            in.close();
         }
         SslContextFactory.Server ssl = new SslContextFactory.Server();
         ssl.setKeyStore(keyStore);
         ssl.setKeyStorePassword(endpoint.getKeyStorePassword());
         ssl.setKeyManagerPassword(endpoint.getKeyPassword() != null
                                   ? endpoint.getKeyPassword() : endpoint.getKeyStorePassword());
         HttpConfiguration https = new HttpConfiguration();
         https.addCustomizer(new SecureRequestCustomizer(false));
         connector = new ServerConnector(jetty, ssl, new HttpConnectionFactory(https));
      }
      connector.setHost(endpoint.getHost());
      connector.setPort(endpoint.getPort());
      if (_log.isInfoEnabled()) {
         _log.info(String.format("Endpoint %s:%d (%s, %s)",
                                 endpoint.getHost() == null ? "*" : endpoint.getHost(),
                                 endpoint.getPort(), endpoint.getType(),
                                 endpoint.getKeyStorePath() == null ? "http" : "https"));
      }
      return connector;
   }

   private Session findSession(HttpServletRequest request) {
      Cookie[] cookies = request.getCookies();
      if (cookies != null) {
         for (Cookie cookie : cookies) {
            if (SESSION_COOKIE.equals(cookie.getName())) {
               return _sessionManager.getSession(cookie.getValue());
            }
         }
      }
      return null;
   }

   private boolean authorize(final Session session, final String privilege) throws ServletException {
      final Authorizer.MoRefPrivilege moRefPrivilege = new Authorizer.MoRefPrivilege() {
         @Override
         public ManagedObjectReference getManagedObjectReference() {
            return SERVICE_INSTANCE;
         }

         @Override
         public String getPrivilege() {
            return privilege;
         }
      };
      Activation activation = new Activation() {
         @Override
         public Session getSession() {
            return session;
         }
      };
      Answer answer = new Answer();
      _authorizer.authorize(activation, Collections.singletonList(moRefPrivilege), answer);
      try {
         answer._done.await();
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         throw new ServletException(e);
      }
      return answer._authorized;
   }

   private static class Answer implements Authorizer.Future {
      final CountDownLatch _done = new CountDownLatch(1);
      volatile boolean _authorized;

      @Override
      public void setAuthorized() {
         _authorized = true;
         _done.countDown();
      }

      @Override
      public void setSecurityError(SecurityError e) {
         _done.countDown();
      }
   }

   private class CallFilter implements Filter {
      private final String _privilege;

      CallFilter(String privilege) {
         _privilege = privilege;
      }

      @Override
      public void init(FilterConfig config) {
      }

      @Override
      public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
         Session session = null;
         boolean forThisCall = false;
         if (_sessionManager != null) {
            session = findSession((HttpServletRequest) request);
            if (session == null) {
               session = _sessionManager.createSession();
               forThisCall = true;
            }
         }
         try {
            if (_authorizer != null && !authorize(session, _privilege)) {
               ((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN);
               return;
            }
            chain.doFilter(request, response);
         } finally {
            if (session != null) {
               session.returnSession();
               if (forThisCall) {
                  session.closeSession();
               }
            }
         }
      }

      @Override
      public void destroy() {
      }
   }

   /**
    * The token issuer's certificates. No hosted servlet signs in by token through this server, so
    * they are only logged.
    */
   @Override
   public void setSTSCertificates(List<X509Certificate> certs) {
      if (_log.isInfoEnabled()) {
         _log.info("Token issuer certificates: " + certs.size());
      }
   }

   /**
    * Listening addresses.
    */
   public void setEndpoints(List<Endpoint> endpoints) {
      _endpoints = endpoints;
   }

   /**
    * Servlets by path spec, for example "/Login/*".
    */
   public void setServlets(Map<String, Servlet> servlets) {
      _servlets = servlets;
   }

   /**
    * The privilege a path spec of setServlets needs; System.Anonymous where none is given.
    */
   public void setPrivileges(Map<String, String> privileges) {
      _privileges = privileges;
   }

   public void setSessionManager(SessionManager sessionManager) {
      _sessionManager = sessionManager;
   }

   public void setAuthorizer(Authorizer authorizer) {
      _authorizer = authorizer;
   }
}
