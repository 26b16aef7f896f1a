// Stand-in for the host's file REST helpers: path ids (":a:b") and parameter checks.
package org.pentaho.platform.web.http.api.resources.utils;

public class FileUtils {
  public static String[] convertCommaSeparatedStringToArray( String s ) {
    if ( s == null || s.trim().isEmpty() ) {
      throw new IllegalArgumentException( "no file ids" );
    }
    return s.split( "[,]" );
  }

  public static boolean containsControlCharacters( String s ) {
    return s != null && s.matches( "(?s).*[\\x00-\\x1F\\x7F].*" );
  }

  /** Whether the path lies outside /public, /home and /etc (or is one of them): no folder may be made there. */
  public static boolean isRootLevelPath( String path ) {
    if ( path == null || !path.startsWith( "/" ) ) {
      throw new IllegalArgumentException( "not an absolute path: " + path );
    }
    return !path.matches( "/(public|home|etc)/.+" );
  }

  /** A path id (":public:a"), a path ("/public/a") or a mix of both, as a path. */
  public static String idToPath( String pathId ) {
    String path = ( "/" + pathId.replace( ':', '/' ) ).replaceAll( "/+", "/" );
    return path.length() > 1 && path.endsWith( "/" ) ? path.substring( 0, path.length() - 1 ) : path;
  }
}
