// Stand-in for the host's store of named connections: only the members the host's callers use.
package org.pentaho.platform.api.repository.datasource;

import java.util.List;

import org.pentaho.database.model.IDatabaseConnection;

public interface IDatasourceMgmtService {
  /** The named connection (name case-insensitive), or null. */
  IDatabaseConnection getDatasourceByName(String name);

  List<IDatabaseConnection> getDatasources();

  /** Stores a new connection and returns its name; throws IllegalArgumentException when the name is taken. */
  String createDatasource(IDatabaseConnection connection);

  /** Replaces the named connection (it may be renamed); throws IllegalArgumentException when absent or the new name is taken. */
  String updateDatasourceByName(String name, IDatabaseConnection connection);

  /** Throws IllegalArgumentException when absent. */
  void deleteDatasourceByName(String name);
}
