// Stand-in for the host's session parameter provider: reads parameters from a session's attributes.
package org.pentaho.platform.engine.core.solution;

import org.pentaho.platform.api.engine.IPentahoSession;

public class PentahoSessionParameterProvider {
  private final IPentahoSession session;

  public PentahoSessionParameterProvider( IPentahoSession session ) {
    this.session = session;
  }

  public Object getParameter( String name ) {
    return session == null ? null : session.getAttribute( name );
  }
}
