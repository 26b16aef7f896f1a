// Stand-in for the host's authorization policy interface.
package org.pentaho.platform.api.engine;

import java.util.List;

public interface IAuthorizationPolicy {
  boolean isAllowed( String actionName );

  List<String> getAllowedActions( String actionNamespace );
}
