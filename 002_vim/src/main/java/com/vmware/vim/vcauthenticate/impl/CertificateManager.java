package com.vmware.vim.vcauthenticate.impl;

import com.vmware.vim.jwinauth.Base64;
import com.vmware.vim.query.server.query.exception.SessionCreationException;
import com.vmware.vim.vcauthenticate.CertificateNegotiation;
import com.vmware.vim.vcauthenticate.exception.AlreadyAuthenticatedException;
import com.vmware.vim.vcauthenticate.exception.CertificateChallengeException;
import com.vmware.vim.vcauthenticate.exception.InvalidLoginException;
import com.vmware.vim.vcauthenticate.exception.VimAuthenticateException;
import com.vmware.vim.vmomi.server.session.Session;
import com.vmware.vim.vmomi.server.session.SessionManager;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs the certificate login handshake. The client sends an init token, receives a challenge, and
 * answers with a signature. Every token is base64 of the header, one type byte, then the payload.
 */
public class CertificateManager {
	private static final Log _log = LogFactory.getLog(CertificateManager.class);
	private SessionManager _sessionManager;
	private CertificateUtil _certUtil;
	
	/* This is the size of the challenge we generate and send to the client */ 
	public static final int CHALLENGE_LENGTH = 128;

	/* Upper bound for the size of incoming and outgoing tokens */ 
	public static final int MAX_TOKEN_SIZE = 1024;

    public void setSessionManager(SessionManager sessionManager) {
        _sessionManager = sessionManager;
    }

    public void setCertificateUtil(CertificateUtil certUtil) {
        _certUtil = certUtil;
    }
    
    public CertificateNegotiation getCertificateNegotiation() {
        return new CertificateNegotiationImpl(_certUtil);
    }
    
    /**
     * This method handles all token processing necessary to proceed with
     * certificate-based authentication. It initiates the transaction by 
     * generating a challenge for the client to sign, performs the 
     * signature validation, then creates the session.
     * 
     * @param neg The CertificateNegotiation tracking our state
     * @param base64Token The token describing the certificate we're dealing with.
     * @return A new Session for this certificate, if successful
     * @throws VimAuthenticateException
     * @throws CertificateChallengeException if the client needs to sign our challenge first
     * @throws InvalidLoginException if some validation has failed
     * @throws SessionCreationException if we could not create a session for this client
     */
public Session loginByCertificate(CertificateNegotiation neg, String base64Token) 
    throws VimAuthenticateException {

    /* strip a trailing null terminator, if present */  
    if(base64Token.length() > 0 && base64Token.charAt(base64Token.length() - 1) == '\0') {
        // Only one trailing NUL is removed. The length test keeps an empty token from indexing
        // position -1.
        base64Token = base64Token.substring(0, base64Token.length() - 1);
    }
    
    /* start capturing bytes */ 
    int headLen = CertificateUtil.CERT_TOKEN_HEADER.length;
    int base64len = base64Token.length();

    // Estimates the decoded size before decoding, ignoring padding. For example, 1364 characters
    // give 1023 bytes and pass, while 1368 give 1026 and are rejected.
    int tokenLen = base64len / 4 * 3;

    if(tokenLen > MAX_TOKEN_SIZE) {
        throw new InvalidLoginException("token size too large");
    }
    
    byte[] tokenBytes = Base64.decode(base64Token);

    /* check that length is proper */ 
    if(tokenBytes.length < headLen + 1) {
        // At least the header and the type byte are required. An empty payload is allowed.
        throw new InvalidLoginException("header length bad");
    }
    
    /* check that the header is as expected */  
    byte[] header = new byte[headLen];
    System.arraycopy(tokenBytes, 0, header, 0, headLen);
    if(!Arrays.equals(CertificateUtil.CERT_TOKEN_HEADER, header)) {
        throw new InvalidLoginException("cert token header invalid");
    }
    
    // The byte after the header selects the token type: 0x01 init, 0x02 challenge, 0x03 signature.
    byte tokenType = tokenBytes[headLen];
    int payloadOffset = headLen + 1;
    int payloadLen = tokenBytes.length - payloadOffset;

    byte[] challengeToken;
    
    // Only the error state loops back. It resets to initial, so the same token is then handled as
    // an init token. Every other branch returns or throws.
    loopy:
    while(true) {
        switch(neg.getState()) {
        case initial:
            /* This should be an initial token, and it should have only the instanceId */  
            if(tokenType != 0x01) {
                throw new InvalidLoginException("token type not for init");
            }
            
            try {
                // The entire payload is taken as the instance ID, so an empty payload gives an
                // empty ID.
                String instanceId = new String(tokenBytes, payloadOffset, payloadLen, "US-ASCII");
                neg.setInstanceId(instanceId);
            } catch(UnsupportedEncodingException e) {
                /* US-ASCII should always be usable */     
                _log.fatal("Certificate login: Unable to decode US-ASCII");
                throw new Error(e);
            }

            byte[] challenge;
            try {
                // Any failure here ends the login as invalid, including an unavailable random
                // generator.
                challenge = neg.generateChallenge(CHALLENGE_LENGTH);
            } catch(Exception e) {
                if(_log.isErrorEnabled()) {
                    _log.error("Exception generating challenge: " + e.getMessage(), e);
                }

                throw new InvalidLoginException(e);
            }

            // With CertificateNegotiationImpl, the challenge holds the thumbprint, the instance ID
            // and the random bytes. For example, if there are 20 + 8 + 128 = 156 challenge bytes
            // and a 4-byte header, the outgoing token is 161 bytes.
            int outTokenLen = headLen + 1 + challenge.length;

            if(outTokenLen > MAX_TOKEN_SIZE) {
                /* Should never happen */   
                _log.fatal("Cannot generate token longer than " + MAX_TOKEN_SIZE + " (attempted " + outTokenLen + ")");
                throw new InvalidLoginException("token size too large");
            }
            challengeToken = new byte[outTokenLen];

            System.arraycopy(CertificateUtil.CERT_TOKEN_HEADER, 0, challengeToken, 0, headLen);
            challengeToken[headLen] = 0x02;
            System.arraycopy(challenge, 0, challengeToken, payloadOffset, challenge.length);
            String challengeBase64 = Base64.encodeToString(challengeToken, false);
            // The challenge reaches the client through this exception. The negotiation stays in
            // the challenge state for the next call.
            throw new CertificateChallengeException(challengeBase64);

        case challenge:
            if(tokenType != 0x03) {
                throw new InvalidLoginException("token type not type signature");
            }

            // Verification moves the negotiation to success or error. After a bad signature, the
            // next call resets rather than retrying this challenge.
            if(neg.verifyChallenge(tokenBytes, payloadOffset, payloadLen)) {
                /* The user has now been vouched for by the certificate! */              
                Session session = _sessionManager.createSession();

                if (session == null) {
                    throw new SessionCreationException();
                }

                if(_log.isDebugEnabled()) {
                    _log.debug("Certificate negotiation completed for " + neg.getInstanceId());
                }

                session.returnSession();
                return session;
            } 
            
            if(_log.isErrorEnabled()) {
                _log.error("Failed to verify signature for " + neg.getInstanceId());
            }

            throw new InvalidLoginException("failed to verify signature for " + neg.getInstanceId());
        
        case error:
            // reset, and try again
            neg.reset();
            continue loopy;
            
        case success:
            // A completed negotiation cannot be reused for a second login.
            throw new AlreadyAuthenticatedException();
        }
    }

}


}
