// Stand-in for the host's checked export exception.
package org.pentaho.platform.plugin.services.importexport;

public class ExportException extends Exception {
  public ExportException( String message ) {
    super( message );
  }
}
