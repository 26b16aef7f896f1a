// Stand-in for the ETL library's PostgreSQLDatabaseMeta: only the members this plug-in calls.
package org.pentaho.di.core.database;

import org.pentaho.di.core.row.ValueMetaInterface;

public class PostgreSQLDatabaseMeta implements DatabaseInterface {
  public String getDriverClass() {
    return "org.postgresql.Driver";
  }

  public int getDefaultDatabasePort() {
    return 5432;
  }

  public String getURL(String hostname, String port, String databaseName) {
    return "jdbc:postgresql://" + hostname + ":" + port + "/" + databaseName;
  }

  public String getFieldDefinition(ValueMetaInterface v, String tk, String pk, boolean useAutoinc,
      boolean addFieldName, boolean addCr) {
    int len = v.getLength();
    int prec = v.getPrecision();
    String t;
    if (isKey(v, tk, pk)) {
      t = useAutoinc ? "BIGSERIAL" : "BIGINT";
    } else {
      switch (v.getType()) {
        case ValueMetaInterface.TYPE_STRING:
          t = len > 0 && len <= 10485760 ? "VARCHAR(" + len + ")" : "TEXT";
          break;
        case ValueMetaInterface.TYPE_INTEGER:
          t = len > 18 ? "NUMERIC(" + len + ")" : len > 9 || len <= 0 ? "BIGINT" : len > 4 ? "INTEGER" : "SMALLINT";
          break;
        case ValueMetaInterface.TYPE_BIGNUMBER:
          t = len > 0 ? "NUMERIC(" + len + (prec > 0 ? ", " + prec : "") + ")" : "NUMERIC";
          break;
        case ValueMetaInterface.TYPE_NUMBER: t = "DOUBLE PRECISION"; break;
        case ValueMetaInterface.TYPE_DATE: t = "DATE"; break;
        case ValueMetaInterface.TYPE_TIMESTAMP: t = "TIMESTAMP"; break;
        case ValueMetaInterface.TYPE_BOOLEAN: t = "BOOLEAN"; break;
        case ValueMetaInterface.TYPE_BINARY: case ValueMetaInterface.TYPE_SERIALIZABLE: t = "BYTEA"; break;
        case ValueMetaInterface.TYPE_INET: t = "INET"; break;
        // Any other type gets TEXT here, while the library's dialects write an UNKNOWN type for a
        // type they do not handle.
        default: t = "TEXT";
      }
    }
    return decorate(v, t, addFieldName, addCr);
  }
}
