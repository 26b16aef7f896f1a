// Stand-in for the ETL library's PluginTypeListener: only the members this plug-in calls.
package org.pentaho.di.core.plugins;

public interface PluginTypeListener {
  void pluginAdded(Object serviceObject);

  void pluginRemoved(Object serviceObject);

  void pluginChanged(Object serviceObject);
}
