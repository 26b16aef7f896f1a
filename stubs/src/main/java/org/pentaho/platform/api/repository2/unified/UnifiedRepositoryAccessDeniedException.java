// Stand-in for the host's repository exception thrown when the signed-in user lacks a permission.
package org.pentaho.platform.api.repository2.unified;

public class UnifiedRepositoryAccessDeniedException extends RuntimeException {
  public UnifiedRepositoryAccessDeniedException( String message ) {
    super( message );
  }
}
