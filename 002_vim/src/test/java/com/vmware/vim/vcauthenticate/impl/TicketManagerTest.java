/*
 * Checks TicketManager. acquireTicket ties a ticket to a signed-in session, and redeemTicket hands
 * that session back exactly once. A ticket not redeemed within its lifetime becomes invalid, and
 * its session is closed.
 */
package com.vmware.vim.vcauthenticate.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.vim.vcauthenticate.exception.InvalidTicketException;
import com.vmware.vim.vcauthorization.impl.AuthorizationManagerImpl;
import com.vmware.vim.vcauthorization.impl.SessionAuthDataImpl;
import com.vmware.vim.vcauthorization.impl.SimplePrincipal;
import com.vmware.vim.vcauthorization.impl.UserSessionManagerImpl;
import com.vmware.vim.vmomi.server.session.Session;
import com.vmware.vim.vmomi.server.session.impl.SessionManagerImpl;

import org.junit.Test;

/**
 * A ticket hands its session on once; one not redeemed in time expires and ends its session.
 */
public class TicketManagerTest {

   /**
    * Builds a session whose auth data holds a simple principal, tied to a user session manager
    * that uses an authorization manager as its principal lifecycle manager.
    */
   private static Session signedIn() throws Exception {
      UserSessionManagerImpl users = new UserSessionManagerImpl();
      users.setPrincipalLifecycleManager(new AuthorizationManagerImpl());
      Session session = new SessionManagerImpl().createSession();
      session.setAuthData(new SessionAuthDataImpl(new SimplePrincipal("bob", false), users));
      return session;
   }

   /**
    * Passes only when redeemTicket throws InvalidTicketException.
    */
   private static void assertInvalid(TicketManager tickets, String ticket) {
      try {
         tickets.redeemTicket(ticket);
         fail("ticket still valid");
      } catch (InvalidTicketException expected) {
      }
   }

   @Test
   public void aTicketIsRedeemedOnce() throws Exception {
      TicketManager tickets = new TicketManager();
      Session session = signedIn();
      String ticket = tickets.acquireTicket(session);
      assertSame(session, tickets.redeemTicket(ticket));
      // A redeemed ticket is spent.
      assertInvalid(tickets, ticket);
      // Spending the ticket leaves its session open.
      assertFalse(session.isClosed());
   }

   @Test
   public void anUnredeemedTicketExpiresAndEndsItsSession() throws Exception {
      TicketManager tickets = new TicketManager();
      // A 100 ms lifetime; the 500 ms sleep below leaves a wide margin past it.
      tickets.setTicketLifeTimeMs(100);
      Session session = signedIn();
      String ticket = tickets.acquireTicket(session);
      Thread.sleep(500);
      assertInvalid(tickets, ticket);
      // Expiry also closes the session that the ticket held.
      assertTrue(session.isClosed());
   }
}
