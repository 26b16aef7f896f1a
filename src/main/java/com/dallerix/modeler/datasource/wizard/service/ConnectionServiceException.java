/*
 * Checked exception with a message and an optional cause; ConnectionServiceImpl throws it when a
 * named connection is missing or rejected by the store.
 */
package com.dallerix.modeler.datasource.wizard.service;

public class ConnectionServiceException extends Exception {

  private static final long serialVersionUID = 1L;

  public ConnectionServiceException(String message) {
    super(message);
  }

  public ConnectionServiceException(String message, Throwable cause) {
    super(message, cause);
  }
}
