// Stand-in for the host's plugin resource loader interface.
package org.pentaho.platform.api.engine;

public interface IPluginResourceLoader {
  String getPluginSetting( Class<?> pluginClass, String key, String defaultValue );
}
