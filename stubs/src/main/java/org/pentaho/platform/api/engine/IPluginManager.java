// Stand-in for the host's plugin manager interface.
package org.pentaho.platform.api.engine;

import java.util.List;

public interface IPluginManager {
  List<String> getRegisteredPlugins();
}
