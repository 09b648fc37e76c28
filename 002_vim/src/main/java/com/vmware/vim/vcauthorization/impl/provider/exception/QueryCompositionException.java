package com.vmware.vim.vcauthorization.impl.provider.exception;

/**
 * An exception used to indicate errors of composing queries.
 *
 */
public class QueryCompositionException extends Exception {

   /**
    * Normal constructor that takes a source exception with a cause as a parameter.
    * @param cause The cause of this exception
    */
    public QueryCompositionException(Throwable cause) {
      // Throwable derives the message from cause.toString() when the cause is non-null.
      super(cause);
    }

    /**
     * Normal constructor that takes a source exception with a cause and a detailed message
     * as parameters.
     * @param message The detailed message for this exception
     * @param cause The cause of this exception
     */
     public QueryCompositionException(String message, Throwable cause) {
       super(message, cause);
     }

  /**
    * Normal constructor that takes a message describes the cause.
    * @param message The detailed message for this exception
    */
  public QueryCompositionException(String message) {
    // No cause is set here; getCause() returns null unless initCause is called.
    super(message);
  }
}
