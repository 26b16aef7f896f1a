// Stand-in for the host's plugin lifecycle listener: the host calls init and loaded when it loads the plugin.
package org.pentaho.platform.api.engine;

public interface IPluginLifecycleListener {
  void init() throws PluginLifecycleException;

  void loaded() throws PluginLifecycleException;

  void unLoaded() throws PluginLifecycleException;
}
