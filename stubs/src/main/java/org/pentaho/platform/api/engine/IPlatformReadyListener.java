// Stand-in for the host's listener called once the platform is ready.
package org.pentaho.platform.api.engine;

public interface IPlatformReadyListener {
  void ready() throws PluginLifecycleException;
}
