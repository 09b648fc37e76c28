package com.vmware.vim.vcauthenticate.impl;

import com.vmware.vim.vcauthenticate.CertificateNegotiation;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Holds one client's handshake: the state, the instance ID and the challenge bytes that the
 * signature must cover.
 */
class CertificateNegotiationImpl implements CertificateNegotiation {
    private NegotiationState _state = NegotiationState.initial;
    private String _instanceId;
    private byte[] _challenge;
    private CertificateUtil _certUtil;
    
    public CertificateNegotiationImpl(CertificateUtil certUtil) {
        _certUtil = certUtil;
    }
    
    @Override
    public void reset() {
        // Clears everything so that a new init token can start over.
        _state = NegotiationState.initial;
        _instanceId = null;
        _challenge = null;
    }
    
    /**
     * Based on the parameters the client has provided in the initial login token,
     * generate a challenge whose bytes the client can sign.
     * 
     * @param challengeLen Length of the random challenge we generate to send to the client.
     * @return A byte array representing our challenge to the client
     * @throws NoSuchAlgorithmException if the random generator is unavailable
     * @throws IllegalStateException if no instanceId is set or the negotiation is not in its initial state
     */
    @Override
    public synchronized byte[] generateChallenge(int challengeLen) throws NoSuchAlgorithmException, IllegalStateException {
        // A challenge is issued only once per negotiation, and only after the instance ID is set.
        if(_instanceId == null || _state != NegotiationState.initial) {
            throw new IllegalStateException();
        }
        
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
        byte[] challenge = new byte[challengeLen];
        sr.nextBytes(challenge);
        
        /* populate the _challenge array, with our thumbprint, instanceId, and the actual challenge. */ 
        byte[] instanceBytes = _instanceId.getBytes();
        byte[] localThumbprint = _certUtil.getLocalThumbprintBytes();

        int challengeSize = 
            localThumbprint.length +
            instanceBytes.length +
            challengeLen;

        // The layout is the thumbprint, then the instance ID bytes in the platform default
        // charset, then the random bytes. For example, 20 + 8 + 128 = 156.
        _challenge = new byte[challengeSize];
        
        int progress = 0;
        
        System.arraycopy(localThumbprint, 0, _challenge, progress, localThumbprint.length);
        progress += localThumbprint.length;
        System.arraycopy(instanceBytes, 0, _challenge, progress, instanceBytes.length);
        progress += instanceBytes.length;
        System.arraycopy(challenge, 0, _challenge, progress, challengeLen);
        
        _state = NegotiationState.challenge;
        // Returns the stored array itself, the same bytes that verification later checks against.
        return _challenge;
    }
    
    /**
     * Given a signature created by the client's private key, verify its validity. 
     * 
     * @param signature The client's signature
     * @param offset The offset within this array at which the signature lies
     * @param len The length, in bytes, of the signature
     * @return true if the signature is valid, false otherwise.
     */
    @Override
    public synchronized boolean verifyChallenge(byte[] signature, int offset, int len) {
        // Verification is allowed only after a challenge has been issued.
        if(_state != NegotiationState.challenge) {
            throw new IllegalStateException();
        }
        
        // There is only one attempt. A failure moves the state to error, and any later verify call
        // throws until reset.
        if(_certUtil.verifySignature(_instanceId, _challenge, 0, _challenge.length, signature, offset, len)) {
            _state = NegotiationState.success;
        } else {
            _state = NegotiationState.error;
        }

        return _state == NegotiationState.success;
    }
    
    @Override
    public synchronized void setInstanceId(String instanceId) {
        _instanceId = instanceId;
    }
    
    @Override
    public synchronized String getInstanceId() {
        return _instanceId;
    }

    @Override
    public synchronized NegotiationState getState() {
        return _state;
    }
}
