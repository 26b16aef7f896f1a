// Stand-in for the ETL library's Database: only the members this plug-in calls.
package org.pentaho.di.core.database;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Properties;

import org.pentaho.di.core.DBCache;
import org.pentaho.di.core.DBCacheEntry;
import org.pentaho.di.core.exception.KettleDatabaseException;
import org.pentaho.di.core.logging.LoggingObjectInterface;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaBase;
import org.pentaho.di.core.row.value.ValueMetaFactory;

/** One JDBC connection opened from a DatabaseMeta (auto-commit on). */
public class Database {
  private final DatabaseMeta databaseMeta;
  private Connection connection;

  public Database(DatabaseMeta databaseMeta) {
    this(null, databaseMeta);
  }

  /** The parent is only a logging context and may be null. */
  public Database(LoggingObjectInterface parent, DatabaseMeta databaseMeta) {
    this.databaseMeta = databaseMeta;
  }

  public DatabaseMeta getDatabaseMeta() {
    return databaseMeta;
  }

  /** The open connection, or null before connect() and after disconnect(). */
  public Connection getConnection() {
    return connection;
  }

  public void connect() throws KettleDatabaseException {
    if (connection != null) {
      return;
    }
    try {
      String driver = databaseMeta.getDriverClass();
      if (driver != null) {
        try {
          Class.forName(driver);
        } catch (ClassNotFoundException e) {
          // DriverManager may still find a driver registered through the service loader
        }
      }
      Properties props = new Properties();
      if (databaseMeta.getUsername() != null) {
        props.setProperty("user", databaseMeta.getUsername());
      }
      if (databaseMeta.getPassword() != null) {
        props.setProperty("password", databaseMeta.getPassword());
      }
      connection = DriverManager.getConnection(databaseMeta.getURL(), props);
      connection.setAutoCommit(true);
    } catch (SQLException | RuntimeException e) {
      throw new KettleDatabaseException("Cannot connect to database '" + databaseMeta.getName() + "': " + e.getMessage(), e);
    }
  }

  /** Closes the connection; errors while closing are ignored. */
  public void disconnect() {
    if (connection != null) {
      try {
        connection.close();
      } catch (SQLException e) {
        // closing is best effort
      }
      connection = null;
    }
  }

  private Connection open() throws KettleDatabaseException {
    if (connection == null) {
      throw new KettleDatabaseException("Database '" + databaseMeta.getName() + "' is not connected");
    }
    return connection;
  }

  public boolean isAutoCommit() throws KettleDatabaseException {
    try {
      return open().getAutoCommit();
    } catch (SQLException e) {
      throw new KettleDatabaseException("Cannot read the auto-commit mode", e);
    }
  }

  public void commit() throws KettleDatabaseException {
    try {
      if (!open().getAutoCommit()) {
        connection.commit();
      }
    } catch (SQLException e) {
      throw new KettleDatabaseException("Commit failed", e);
    }
  }

  public PreparedStatement prepareSQL(String sql) throws KettleDatabaseException {
    try {
      return open().prepareStatement(sql);
    } catch (SQLException e) {
      throw new KettleDatabaseException("Cannot prepare SQL: " + sql, e);
    }
  }

  /**
   * Runs one statement and returns its update count (-1 for a query). A CREATE, ALTER or DROP
   * empties this connection's field cache, since column types may have changed.
   */
  public int execStatement(String sql) throws KettleDatabaseException {
    try (Statement st = open().createStatement()) {
      int count = st.execute(sql) ? -1 : st.getUpdateCount();
      if (sql.trim().matches("(?is)(create|alter|drop)\\b.*")) {
        DBCache.getInstance().clear(databaseMeta.getName());
      }
      return count;
    } catch (SQLException e) {
      throw new KettleDatabaseException("Cannot execute SQL: " + sql, e);
    }
  }

  /**
   * Binds data in order; each value binds by its own class (a Timestamp under a string meta stays a
   * timestamp), a null by the meta's type, or untyped for string metas.
   */
  public void setValues(RowMetaInterface rowMeta, Object[] data, PreparedStatement ps) throws KettleDatabaseException {
    for (int i = 0; i < data.length; i++) {
      Object v = data[i];
      int p = i + 1;
      ValueMetaInterface meta = rowMeta != null && i < rowMeta.size() ? rowMeta.getValueMeta(i) : null;
      try {
        if (v == null) {
          ps.setNull(p, sqlTypeOf(meta == null ? ValueMetaInterface.TYPE_NONE : meta.getType()));
        } else if (v instanceof String) {
          ps.setString(p, (String) v);
        } else if (v instanceof Timestamp) {
          ps.setTimestamp(p, (Timestamp) v);
        } else if (v instanceof java.sql.Date) {
          ps.setDate(p, (java.sql.Date) v);
        } else if (v instanceof java.util.Date) {
          ps.setTimestamp(p, new Timestamp(((java.util.Date) v).getTime()));
        } else if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
          ps.setLong(p, ((Number) v).longValue());
        } else if (v instanceof BigDecimal) {
          ps.setBigDecimal(p, (BigDecimal) v);
        } else if (v instanceof Double || v instanceof Float) {
          ps.setDouble(p, ((Number) v).doubleValue());
        } else if (v instanceof Boolean) {
          ps.setBoolean(p, (Boolean) v);
        } else if (v instanceof byte[]) {
          ps.setBytes(p, (byte[]) v);
        } else {
          ps.setObject(p, v);
        }
      } catch (SQLException e) {
        throw new KettleDatabaseException("Cannot bind value " + p + (meta == null ? "" : " (" + meta.getName() + ")"), e);
      }
    }
  }

  private static int sqlTypeOf(int type) {
    switch (type) {
      case ValueMetaInterface.TYPE_INTEGER: return Types.BIGINT;
      case ValueMetaInterface.TYPE_NUMBER: return Types.DOUBLE;
      case ValueMetaInterface.TYPE_BIGNUMBER: return Types.DECIMAL;
      case ValueMetaInterface.TYPE_DATE: return Types.DATE;
      case ValueMetaInterface.TYPE_TIMESTAMP: return Types.TIMESTAMP;
      case ValueMetaInterface.TYPE_BOOLEAN: return Types.BOOLEAN;
      case ValueMetaInterface.TYPE_BINARY: return Types.BINARY;
      default: return Types.NULL; // untyped: the database takes the column's type
    }
  }

  /**
   * The result columns of a query, from the driver's metadata (the query runs for one row only when
   * the driver cannot describe it unexecuted). With param, data is bound first. The result is also
   * stored in the DBCache under the SQL.
   */
  public RowMetaInterface getQueryFields(String sql, boolean param, RowMetaInterface inform, Object[] data)
      throws KettleDatabaseException {
    try (PreparedStatement ps = open().prepareStatement(sql)) {
      if (param && data != null) {
        setValues(inform, data, ps);
      }
      RowMetaInterface fields;
      ResultSetMetaData md = ps.getMetaData();
      if (md != null) {
        fields = toRowMeta(md);
      } else {
        ps.setMaxRows(1);
        try (ResultSet rs = ps.executeQuery()) {
          fields = toRowMeta(rs.getMetaData());
        }
      }
      DBCache.getInstance().put(new DBCacheEntry(databaseMeta.getName(), sql), fields);
      return fields;
    } catch (SQLException e) {
      throw new KettleDatabaseException("Cannot read the fields of SQL: " + sql, e);
    }
  }

  private static RowMetaInterface toRowMeta(ResultSetMetaData md) throws SQLException {
    RowMeta row = new RowMeta();
    for (int i = 1; i <= md.getColumnCount(); i++) {
      int sqlType = md.getColumnType(i);
      String typeName = md.getColumnTypeName(i);
      int precision = md.getPrecision(i);
      int scale = md.getScale(i);
      ValueMetaInterface v =
          ValueMetaFactory.createValueMeta(md.getColumnLabel(i), ValueMetaBase.typeOfSqlType(sqlType, typeName, precision, scale));
      v.setLength(precision);
      v.setPrecision(scale);
      v.setOriginalColumnType(sqlType);
      v.setOriginalColumnTypeName(typeName);
      row.addValueMeta(v);
    }
    return row;
  }

  /** The columns of a table, read fresh from the database (not from the cache). */
  public RowMetaInterface getTableFieldsMeta(String schemaName, String tableName) throws KettleDatabaseException {
    String table = databaseMeta.getQuotedSchemaTableCombination(schemaName, tableName);
    return getQueryFields(databaseMeta.getSQLQueryFields(table), false, null, null);
  }
}
