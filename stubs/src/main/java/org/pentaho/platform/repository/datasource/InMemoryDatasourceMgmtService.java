// Stand-in for the host's connection store: named connections kept in memory.
package org.pentaho.platform.repository.datasource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.pentaho.database.model.DatabaseConnection;
import org.pentaho.database.model.IDatabaseConnection;
import org.pentaho.platform.api.repository.datasource.IDatasourceMgmtService;

/** Keyed by name, case-insensitive; stores and hands out copies. */
public class InMemoryDatasourceMgmtService implements IDatasourceMgmtService {
  private final Map<String, IDatabaseConnection> store = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  public synchronized IDatabaseConnection getDatasourceByName(String name) {
    IDatabaseConnection c = name == null ? null : store.get(name);
    return c == null ? null : new DatabaseConnection(c);
  }

  public synchronized List<IDatabaseConnection> getDatasources() {
    List<IDatabaseConnection> list = new ArrayList<>();
    for (IDatabaseConnection c : store.values()) {
      list.add(new DatabaseConnection(c));
    }
    return list;
  }

  public synchronized String createDatasource(IDatabaseConnection connection) {
    String name = nameOf(connection);
    if (store.containsKey(name)) {
      // A name already in use gives IllegalArgumentException here, where the host's service throws
      // its checked DuplicateDatasourceException.
      throw new IllegalArgumentException("Connection already exists: " + name);
    }
    store.put(name, new DatabaseConnection(connection));
    return name;
  }

  public synchronized String updateDatasourceByName(String name, IDatabaseConnection connection) {
    String newName = nameOf(connection);
    if (name == null || !store.containsKey(name)) {
      throw new IllegalArgumentException("No such connection: " + name);
    }
    if (!newName.equalsIgnoreCase(name) && store.containsKey(newName)) {
      throw new IllegalArgumentException("Connection already exists: " + newName);
    }
    store.remove(name);
    store.put(newName, new DatabaseConnection(connection));
    return newName;
  }

  public synchronized void deleteDatasourceByName(String name) {
    if (name == null || store.remove(name) == null) {
      // An unknown name gives IllegalArgumentException here, where the host's service throws its
      // checked NonExistingDatasourceException.
      throw new IllegalArgumentException("No such connection: " + name);
    }
  }

  private static String nameOf(IDatabaseConnection connection) {
    String name = connection == null ? null : connection.getName();
    if (name == null || name.trim().isEmpty()) {
      throw new IllegalArgumentException("A connection needs a name");
    }
    return name;
  }
}
