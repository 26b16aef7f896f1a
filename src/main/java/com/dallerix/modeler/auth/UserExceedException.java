/*
 * Unchecked exception that only carries a message, so callers need not declare it.
 */
package com.dallerix.modeler.auth;

public class UserExceedException extends RuntimeException {
  public UserExceedException(String message) {
    super(message);
  }
}
