// Stand-in for the host's checked plugin lifecycle exception.
package org.pentaho.platform.api.engine;

public class PluginLifecycleException extends Exception {
  public PluginLifecycleException( String message ) {
    super( message );
  }
}
