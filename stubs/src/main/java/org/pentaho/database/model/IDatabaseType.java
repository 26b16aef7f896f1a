// Stand-in for the host's IDatabaseType: only the members this plug-in calls.
package org.pentaho.database.model;

public interface IDatabaseType {
  /** Display name, e.g. "PostgreSQL". */
  String getName();

  /** Key of the type, e.g. "POSTGRESQL"; also the prefix of the connection's extra options. */
  String getShortName();
}
