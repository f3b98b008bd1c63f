/*
 * An unchecked exception with a message and, optionally, the underlying cause, which stays
 * reachable through getCause.
 */
package de.brilaro.core.transaction;

/**
 * Thrown when a transaction cannot be used, committed or rolled back.
 */
public class TransactionFailedException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public TransactionFailedException(String message) {
      super(message);
   }

   public TransactionFailedException(String message, Throwable cause) {
      super(message, cause);
   }
}
