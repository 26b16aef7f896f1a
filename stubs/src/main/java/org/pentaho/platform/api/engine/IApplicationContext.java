// Stand-in for the host's application context: paths and addresses of the running server.
package org.pentaho.platform.api.engine;

public interface IApplicationContext {
  String getSolutionPath( String path );

  String getSolutionRootPath();

  String getFullyQualifiedServerURL();

  String getBaseUrl();

  String getPentahoServerName();
}
