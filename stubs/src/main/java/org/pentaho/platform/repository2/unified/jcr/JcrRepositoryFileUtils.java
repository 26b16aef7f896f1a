// Stand-in for the host's repository name check.
package org.pentaho.platform.repository2.unified.jcr;

public class JcrRepositoryFileUtils {
  /** Refuses an empty name, "." and "..", and names holding a path separator (/ \ :) or a control character. */
  public static void checkName( String name ) {
    if ( name == null || name.trim().isEmpty() || name.equals( "." ) || name.equals( ".." )
        || !name.matches( "[^/\\\\:\\x00-\\x1F\\x7F]+" ) ) {
      throw new IllegalArgumentException( "invalid name: " + name );
    }
  }
}
