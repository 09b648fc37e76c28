package com.vmware.vim.dataservices.vcplatform.impl;

import java.security.MessageDigest;
import java.security.cert.Certificate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Certificate helpers for the SSL setup.
 */
public abstract class SSLUtil {
	private static final Log _log = LogFactory.getLog(SSLUtil.class);

	/**
	 * Returns the SHA-1 thumbprint of the certificate's DER encoding as colon-separated upper case
	 * hex, for example "AB:CD:...", or null if the certificate cannot be encoded.
	 */
	public static String getCertificateThumbprint(Certificate cert) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				if (sb.length() > 0) {
					sb.append(':');
				}
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			if (_log.isErrorEnabled()) {
				_log.error("Error computing certificate thumbprint", e);
			}
		}
		return null;
	}
}
