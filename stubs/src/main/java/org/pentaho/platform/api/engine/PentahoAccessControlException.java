// Stand-in for the host's checked access-control exception.
package org.pentaho.platform.api.engine;

public class PentahoAccessControlException extends Exception {
  public PentahoAccessControlException( String message ) {
    super( message );
  }
}
