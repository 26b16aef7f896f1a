// Stand-in for the host's escaping helpers.
package org.pentaho.platform.web.http.api.resources.utils;

import org.apache.commons.lang.StringEscapeUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

public class EscapeUtils {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /** Valid JSON is written again, other text is escaped as a JSON string body; HTML-sensitive characters become \\u escapes. */
  public static String escapeJsonOrRaw( String text ) {
    if ( text == null ) {
      return null;
    }
    String out;
    try {
      out = MAPPER.writeValueAsString( MAPPER.readTree( text ) );
    } catch ( Exception notJson ) {
      out = StringEscapeUtils.escapeJavaScript( text );
    }
    return out.replace( "<", "\\u003C" ).replace( ">", "\\u003E" ).replace( "&", "\\u0026" ).replace( "'", "\\u0027" );
  }

  public static String escapeHtml( String text ) {
    return StringEscapeUtils.escapeHtml( text );
  }

  public static String unescapeHtml( String text ) {
    return StringEscapeUtils.unescapeHtml( text );
  }

  public static String escapeXml( String text ) {
    return StringEscapeUtils.escapeXml( text );
  }

  public static String unescapeXml( String text ) {
    return StringEscapeUtils.unescapeXml( text );
  }
}
