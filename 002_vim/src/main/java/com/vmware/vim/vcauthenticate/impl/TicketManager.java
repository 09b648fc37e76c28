/*
 * Issues single-use tickets that stand for an authenticated session, and keeps them in an
 * insertion-ordered map from ticket string to session and expiry time. redeemTicket removes a
 * ticket and hands back its session. A one-thread scheduled reaper drops expired tickets and
 * closes their sessions, rescheduling itself for the next expiry while tickets remain. Each user
 * may hold only a limited number of unexpired tickets. All map access and reaper scheduling
 * synchronize on the manager.
 */
package com.vmware.vim.vcauthenticate.impl;

import com.vmware.vim.vcauthenticate.exception.InvalidTicketException;
import com.vmware.vim.vcauthenticate.exception.TicketNotAllowedException;
import com.vmware.vim.vcauthenticate.exception.TooManyTicketsException;
import com.vmware.vim.vcauthorization.impl.SessionAuthDataImpl;
import com.vmware.vim.vmomi.core.util.SHA1HashGenerator;
import com.vmware.vim.vmomi.server.session.Session;
import com.vmware.vim.vmomi.server.session.SessionAuthData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Ticket manager for token based authentication of the sessions
 */
class TicketManager {
    private static final Log _log = LogFactory
            .getLog(TicketManager.class);

    /**
     * Tickets live 5000 ms unless setTicketLifeTimeMs changes it.
     */
    private static final long DEFAULT_TICKET_LIFE = 5000;

    private static final String TICKET_PREFIX = "VCT-";
    private static final int DEFAULT_MAX_UNUSED_TICKET = 10;

    /**
     * A ticketed session and the expiration time of its ticket
     */
    private class SessionEntry {
        long _expirationTime;
        Session _session;
    }

    private long _ticketLifeTimeMs = DEFAULT_TICKET_LIFE;
    /**
     * Each entry expires at its issue time plus the same lifetime, so insertion order is also
     * expiry order while the lifetime stays fixed; invalidateExpiredTickets depends on this to
     * stop at the first live ticket.
     */
    private LinkedHashMap<String, SessionEntry> _ticketSessionMap = new LinkedHashMap<String, SessionEntry>();
    /**
     * Non-null while a reaper run is scheduled; kickOffReaper checks it so that only one run is
     * pending at a time.
     */
    private Reaper _reaper;
    private ScheduledExecutorService _executor = Executors.newScheduledThreadPool(1);

    public TicketManager() {

    }

    public void setTicketLifeTimeMs(long ticketLifeTimeMs) {
        _ticketLifeTimeMs = ticketLifeTimeMs;
    }

    /**
     * Checks that the session is open, authenticated and backed by SessionAuthDataImpl, and
     * enforces the per-user limit. It then stores a fresh ticket that expires one lifetime from
     * now and makes sure the reaper is scheduled.
     */
    public synchronized String acquireTicket(Session session) throws TicketNotAllowedException,
            TooManyTicketsException {
        if (session == null) {
            throw new IllegalArgumentException("session was null");
        }

        SessionAuthData auth = session.getAuthData();
        if (auth == null || session.isClosed()) {
            throw new IllegalArgumentException("session closed or session not authenticated");
        }
        if (!(auth instanceof SessionAuthDataImpl)) {
            throw new IllegalArgumentException("session auth data not of type SessionAuthDataImpl");
        }
        SessionAuthDataImpl authData = (SessionAuthDataImpl) auth;
        if (_log.isDebugEnabled()) {
            _log.debug("Acquiring ticket on session:" + SHA1HashGenerator.generateTruncated(session.getId()));
        }
        Long now = Calendar.getInstance().getTimeInMillis();

        // Reject acquiring if the user already has the maximum number of unused tickets.
        if (isMaxUnusedTicketsReached(authData.getUser(), now)) {
            if (_log.isErrorEnabled()) {
                _log.error("Cannot issue a new session ticket because the maximum number of tickets have been issued. Limit is " +
                        DEFAULT_MAX_UNUSED_TICKET);
            }
            throw new TooManyTicketsException();
        }

        StringBuilder ticketBuilder = new StringBuilder();
        ticketBuilder.append(TICKET_PREFIX);
        // A ticket is "VCT-" followed by an upper-case random UUID, 40 characters in total.
        ticketBuilder.append(UUID.randomUUID().toString().toUpperCase());
        String ticket = ticketBuilder.toString();
        SessionEntry sw = new SessionEntry();
        // With now = 1000 and the default lifetime, the ticket expires at 6000.
        sw._expirationTime = now + _ticketLifeTimeMs;
        sw._session = session;
        _ticketSessionMap.put(ticket, sw);
        kickOffReaper();
        if (_log.isDebugEnabled()) {
            _log.debug("Acquired ticket: " + SHA1HashGenerator.generateTruncated(ticket));
        }
        return ticket;
    }

    public synchronized Session redeemTicket(String ticket) throws InvalidTicketException {
        if (!_ticketSessionMap.containsKey(ticket)) {
            throw new InvalidTicketException("Not found ticket:" + SHA1HashGenerator.generateTruncated(ticket));
        }
        // Redeeming removes the entry, so each ticket works once, and the reaper no longer closes
        // that session.
        SessionEntry sessionEntry = _ticketSessionMap.remove(ticket);
        return sessionEntry._session;
    }

    private synchronized void kickOffReaper() {
        if (_reaper != null) {
            return;
        }
        rescheduleReaper();
    }

    /**
     * Invalidates expired tickets and, if tickets remain, schedules the reaper
     * for the time the next one expires.
     */
    private synchronized void rescheduleReaper() {
        // Clearing _reaper first means that if nothing remains, or the sweep throws, the next
        // acquireTicket schedules a new run.
        _reaper = null;
        long next = invalidateExpiredTickets();
        if (next < 0) {
            return;
        }
        _reaper = new Reaper();
        _executor.schedule(_reaper, next, TimeUnit.MILLISECONDS);
    }

    /**
     * Walks the tickets in expiry order, removing them until it reaches one whose remaining time
     * lies in (0, lifetime], and returns that remainder as the next delay, or -1 if none is left.
     * For example, with lifetime 5000 at now = 10000, tickets expiring at 9000 and 12000: the
     * first is removed and 2000 is returned.
     */
    private synchronized long invalidateExpiredTickets() {
        long nextElapse = -1;
        long now = Calendar.getInstance().getTimeInMillis();
        List<String> removeList = new ArrayList<String>(_ticketSessionMap.size());
        for (String key: _ticketSessionMap.keySet()) {
            SessionEntry sessionEntry = _ticketSessionMap.get(key);
            long ticketRemainder = sessionEntry._expirationTime - now;
            // Entries with more than a full lifetime left, such as after the clock moves back, are
            // also removed.
            if (ticketRemainder > 0 && ticketRemainder <= _ticketLifeTimeMs) {
                nextElapse = ticketRemainder;
                break;
            } else {
                removeList.add(key);
            }
        }
        // Removal happens after the loop, since removing keys while iterating keySet would raise
        // ConcurrentModificationException, and each removed ticket's session is closed.
        for (String ticket : removeList) {
            SessionEntry sessionEntry = _ticketSessionMap.get(ticket);
            if (_log.isDebugEnabled()) {
                _log.debug("Invalidating ticket:" + SHA1HashGenerator.generateTruncated(ticket));
            }
            _ticketSessionMap.remove(ticket);
            if (null != sessionEntry._session) {
                sessionEntry._session.closeSession();
            }
        }
        return nextElapse;
    }

    /**
     * returns if the user has 10 unused tickets going around.
     */
    private synchronized boolean isMaxUnusedTicketsReached(
            String requestUserName,
            long acquiredTime
    ) {
        // Counts the user's tickets still unexpired at acquiredTime; expired but unreaped tickets
        // do not count, so with 10 live tickets the eleventh request is refused.
        int numUnusedTicketsRemain = 0;
        for (String key: _ticketSessionMap.keySet()) {
            SessionEntry sessionEntry = _ticketSessionMap.get(key);
            String userName = sessionEntry._session.getAuthData().getUser();
            long timeRemainder = sessionEntry._expirationTime - acquiredTime;
            if (timeRemainder > 0 && userName.equals(requestUserName)) {
                numUnusedTicketsRemain++;
            }
        }
        return (numUnusedTicketsRemain >= DEFAULT_MAX_UNUSED_TICKET) ? true : false;
    }

    private class Reaper implements Runnable {
        @Override
        public void run() {
            try {
                // The reaper runs on the executor thread and re-enters the synchronized sweep,
                // which schedules the next run if tickets remain.
                rescheduleReaper();
            } catch (Throwable t) {
                if (_log.isErrorEnabled()) {
                    _log.error("Caught unexpected exception:", t);
                }
                //swallow anything unexpected (only in throwable case).
            }
        }
    }
}
