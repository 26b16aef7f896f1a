// Stand-in for the host's zip entry name encoder: each path segment URL-encoded, and back.
package org.pentaho.platform.plugin.services.importexport;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class ExportFileNameEncoder {
  public static String encodeZipPathName( String path ) {
    String[] segments = path.split( "/", -1 );
    try {
      for ( int i = 0; i < segments.length; i++ ) {
        segments[i] = URLEncoder.encode( segments[i], "UTF-8" ).replace( "+", "%20" );
      }
    } catch ( UnsupportedEncodingException e ) {
      throw new IllegalStateException( e );
    }
    return String.join( "/", segments );
  }

  public static String decodeZipFileName( String name ) {
    try {
      return URLDecoder.decode( name.replace( "+", "%2B" ), "UTF-8" );
    } catch ( UnsupportedEncodingException e ) {
      throw new IllegalStateException( e );
    }
  }
}
