/*
 * Unchecked exception that only carries a message, so callers need not declare it.
 */
package com.dallerix.modeler.auth;

public class FileExceedException extends RuntimeException {
  public FileExceedException(String message) {
    super(message);
  }
}
