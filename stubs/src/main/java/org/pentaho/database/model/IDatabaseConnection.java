// Stand-in for the host's IDatabaseConnection: only the members this plug-in and its host stand-in use.
package org.pentaho.database.model;

import java.util.Map;

public interface IDatabaseConnection {
  String getName();

  void setName(String name);

  String getHostname();

  void setHostname(String hostname);

  String getDatabasePort();

  void setDatabasePort(String port);

  String getDatabaseName();

  void setDatabaseName(String databaseName);

  String getUsername();

  void setUsername(String username);

  String getPassword();

  void setPassword(String password);

  IDatabaseType getDatabaseType();

  void setDatabaseType(IDatabaseType type);

  /** Options keyed "SHORTNAME.option"; a live, mutable map. */
  Map<String, String> getExtraOptions();

  /** Stores value under dbTypeShortName + "." + option. */
  void addExtraOption(String dbTypeShortName, String option, String value);

  /** Position ("0", "1", ...) to extra-option key; a live, mutable map. */
  Map<String, String> getExtraOptionsOrder();

  /** e.g. CUSTOM_URL and CUSTOM_DRIVER_CLASS; a live, mutable map. */
  Map<String, String> getAttributes();

  /** A live, mutable map. */
  Map<String, String> getConnectionPoolingProperties();
}
