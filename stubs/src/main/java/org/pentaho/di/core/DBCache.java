// Stand-in for the ETL library's DBCache: only the members this plug-in calls.
package org.pentaho.di.core;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.pentaho.di.core.row.RowMetaInterface;

/** Process-wide cache of field lists, keyed by connection name and SQL. */
public class DBCache {
  private static final DBCache INSTANCE = new DBCache();
  private final Map<DBCacheEntry, RowMetaInterface> cache = new ConcurrentHashMap<>();

  public static DBCache getInstance() {
    return INSTANCE;
  }

  public RowMetaInterface get(DBCacheEntry entry) {
    return cache.get(entry);
  }

  public void put(DBCacheEntry entry, RowMetaInterface fields) {
    if (entry != null && fields != null) {
      cache.put(entry, fields);
    }
  }

  /** Removes every entry of the named connection. */
  public void clear(String dbName) {
    cache.keySet().removeIf(e -> Objects.equals(e.getDbName(), dbName));
  }
}
