/*
 * Checked exception with a message and an optional cause; the SQL methods of
 * MultitableDatasourceService wrap database and JSON failures in it.
 */
package com.dallerix.modeler.datasource.wizard.service;

public class DatasourceServiceException extends Exception {

  private static final long serialVersionUID = 1L;

  public DatasourceServiceException(String message) {
    super(message);
  }

  public DatasourceServiceException(String message, Throwable cause) {
    super(message, cause);
  }
}
