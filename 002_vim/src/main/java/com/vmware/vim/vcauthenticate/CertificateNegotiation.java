/*
 * Tracks one certificate login handshake as a state machine that moves from initial to challenge,
 * then to success or error, holding the instance id and the issued challenge.
 */
package com.vmware.vim.vcauthenticate;

import java.security.NoSuchAlgorithmException;

public interface CertificateNegotiation {
    public enum NegotiationState { initial, challenge, success, error };
    
    public NegotiationState getState();
    public void reset();
    public void setInstanceId(String instanceId);
    public String getInstanceId();
    public byte[] generateChallenge(int challengeLen) throws NoSuchAlgorithmException, IllegalStateException;
    public boolean verifyChallenge(byte[] sig, int offset, int len);
}
