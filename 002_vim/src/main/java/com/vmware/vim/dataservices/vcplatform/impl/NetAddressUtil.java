/*
 * Resolves the local host's canonical name and returns its first non-loopback IP address as text.
 * If every resolved address is loopback, it returns the hostname itself, and if lookup throws, it
 * returns null. getHostName returns only the canonical name, or null on failure. Both methods are
 * static, share just the logger and need no call order.
 */
package com.vmware.vim.dataservices.vcplatform.impl;

import java.net.InetAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class NetAddressUtil {
	private static final Log _log = LogFactory.getLog(NetAddressUtil.class);
	
	/**
	 * Returns the address of the current host using the canonical hostname
	 * 
	 * @return The IP address for this host
	 */
	public static String getHostAddress() {
		try {
			String hostname = InetAddress.getLocalHost().getCanonicalHostName();
			InetAddress[] addrs = InetAddress.getAllByName(hostname);
			for(InetAddress address : addrs) {
				if(address.isLoopbackAddress()) {
					if(_log.isDebugEnabled()) {
						_log.debug("Got loopback address; skipping");
					}
				} else {
					String correctHostname = address.getHostAddress();
					if(_log.isDebugEnabled()) {
						_log.debug("Setting host to: " + correctHostname);
					}
		
					return correctHostname;
				}
			}
			if(_log.isWarnEnabled()) {
				_log.warn("Got only loopback addresses for localhost:" + hostname + ", likely won't be peered by jGroups");
			}
			// Reached only when addrs held no non-loopback entry, so callers may get a name here
			// rather than an address.
			return hostname;
		} catch(Exception e) {
			if(_log.isErrorEnabled()) {
				_log.error("Error getting local host address", e);
			}
		}

		return null;		
	}
	
	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getCanonicalHostName();
		} catch(Exception e) {
			if(_log.isErrorEnabled()) {
				_log.error("Error getting local host name", e);
			}
		}
		
		return null;
	}
}
