// Stand-in for the ETL library's PluginRegistry: only the members this plug-in calls.
package org.pentaho.di.core.plugins;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginRegistry {
  private static final PluginRegistry INSTANCE = new PluginRegistry();
  private final Map<Class<?>, List<PluginTypeListener>> listeners = new ConcurrentHashMap<>();

  public static PluginRegistry getInstance() {
    return INSTANCE;
  }

  /** Plug-ins are fixed in this stand-in, so listeners are kept but never fired. */
  public void addPluginListener(Class<?> pluginType, PluginTypeListener listener) {
    listeners.computeIfAbsent(pluginType, k -> new CopyOnWriteArrayList<>()).add(listener);
  }
}
