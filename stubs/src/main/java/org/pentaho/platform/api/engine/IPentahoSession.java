// Stand-in for the host's session interface: only the members this plug-in calls.
package org.pentaho.platform.api.engine;

import java.util.Locale;

public interface IPentahoSession {
  String getName();

  String getId();

  Locale getLocale();

  boolean isAuthenticated();

  Object getAttribute( String name );

  void setAttribute( String name, Object value );

  Object removeAttribute( String name );
}
