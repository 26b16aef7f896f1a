// Stand-in for the ETL library's DBCacheEntry: only the members this plug-in calls.
package org.pentaho.di.core;

import java.util.Objects;

public class DBCacheEntry {
  private final String dbName;
  private final String sql;

  public DBCacheEntry(String dbName, String sql) {
    this.dbName = dbName;
    this.sql = sql;
  }

  public String getDbName() {
    return dbName;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof DBCacheEntry && Objects.equals(dbName, ((DBCacheEntry) o).dbName)
        && Objects.equals(sql, ((DBCacheEntry) o).sql);
  }

  @Override
  public int hashCode() {
    return Objects.hash(dbName, sql);
  }
}
