// Stand-in for the Windows logon library (SSPI and account lookup), which no registry serves:
// the state of an SSPI handshake. Kept in an HTTP session, so it is serializable.
package com.vmware.vim.jwinauth;

import java.io.Serializable;

public abstract class SSPIContext implements Serializable {
   private static final long serialVersionUID = 1L;

   public enum State {
      INITIAL, NEGOTIATING, SUCCESS, ERROR
   }

   private State _state = State.INITIAL;

   public State getState() {
      return _state;
   }

   public void setState(State state) {
      _state = state;
   }
}
