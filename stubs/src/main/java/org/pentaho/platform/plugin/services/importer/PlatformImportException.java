// Stand-in for the host's checked import exception with its error status.
package org.pentaho.platform.plugin.services.importer;

public class PlatformImportException extends Exception {
  private final int errorStatus;

  public PlatformImportException( String message, int errorStatus ) {
    super( message );
    this.errorStatus = errorStatus;
  }

  public int getErrorStatus() {
    return errorStatus;
  }
}
