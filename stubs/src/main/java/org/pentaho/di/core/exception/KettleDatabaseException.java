// Stand-in for the ETL library's KettleDatabaseException: only the members this plug-in calls.
package org.pentaho.di.core.exception;

public class KettleDatabaseException extends Exception {
  public KettleDatabaseException(String message) {
    super(message);
  }

  public KettleDatabaseException(String message, Throwable cause) {
    super(message, cause);
  }
}
