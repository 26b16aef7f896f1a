// Stand-in for the host's UserSession: a named session with attributes.
package org.pentaho.platform.engine.core.system;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.engine.core.solution.PentahoSessionParameterProvider;

public class UserSession implements IPentahoSession {
  private final String name;
  private final String id;
  private final Locale locale;
  private final boolean authenticated;
  private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

  public UserSession( String name, String id, Locale locale, boolean authenticated,
                      PentahoSessionParameterProvider parameters ) {
    this.name = name;
    this.id = id;
    this.locale = locale;
    this.authenticated = authenticated;
  }

  public String getName() {
    return name;
  }

  public String getId() {
    return id;
  }

  public Locale getLocale() {
    return locale;
  }

  public boolean isAuthenticated() {
    return authenticated;
  }

  public Object getAttribute( String key ) {
    return attributes.get( key );
  }

  public void setAttribute( String key, Object value ) {
    if ( value == null ) {
      attributes.remove( key );
    } else {
      attributes.put( key, value );
    }
  }

  public Object removeAttribute( String key ) {
    return attributes.remove( key );
  }
}
