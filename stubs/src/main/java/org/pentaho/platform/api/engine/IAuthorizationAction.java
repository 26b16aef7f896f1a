// Stand-in for the host's authorization action interface.
package org.pentaho.platform.api.engine;

public interface IAuthorizationAction {
  String getName();

  String getLocalizedDisplayName( String localeString );
}
