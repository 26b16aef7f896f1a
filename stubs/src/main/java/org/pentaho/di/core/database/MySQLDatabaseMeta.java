// Stand-in for the ETL library's MySQLDatabaseMeta: only the members this plug-in calls.
package org.pentaho.di.core.database;

import org.pentaho.di.core.row.ValueMetaInterface;

public class MySQLDatabaseMeta implements DatabaseInterface {
  public String getDriverClass() {
    return "com.mysql.cj.jdbc.Driver";
  }

  public int getDefaultDatabasePort() {
    return 3306;
  }

  public String getURL(String hostname, String port, String databaseName) {
    return "jdbc:mysql://" + hostname + ":" + port + "/" + databaseName;
  }

  public String getStartQuote() {
    return "`";
  }

  public String getEndQuote() {
    return "`";
  }

  public String getFieldDefinition(ValueMetaInterface v, String tk, String pk, boolean useAutoinc,
      boolean addFieldName, boolean addCr) {
    int len = v.getLength();
    int prec = v.getPrecision();
    String t;
    if (isKey(v, tk, pk)) {
      // A key column gets only the bare BIGINT type here, while the library's MySQL dialect
      // appends NOT NULL PRIMARY KEY to it.
      t = useAutoinc ? "BIGINT AUTO_INCREMENT" : "BIGINT";
    } else {
      switch (v.getType()) {
        case ValueMetaInterface.TYPE_STRING:
          // long VARCHARs count against MySQL's 64 KB row limit, so longer texts get TEXT types
          t = len <= 0 ? "LONGTEXT" : len <= 255 ? "VARCHAR(" + len + ")" : len <= 65535 ? "TEXT"
              : len <= 16777215 ? "MEDIUMTEXT" : "LONGTEXT";
          break;
        case ValueMetaInterface.TYPE_INTEGER:
          t = len > 18 ? "DECIMAL(" + len + ")" : len > 9 || len <= 0 ? "BIGINT" : "INT";
          break;
        case ValueMetaInterface.TYPE_BIGNUMBER:
          t = len > 0 ? "DECIMAL(" + len + (prec > 0 ? ", " + prec : "") + ")" : "DOUBLE";
          break;
        case ValueMetaInterface.TYPE_NUMBER: t = "DOUBLE"; break;
        case ValueMetaInterface.TYPE_DATE: t = "DATE"; break;
        case ValueMetaInterface.TYPE_TIMESTAMP: t = "DATETIME"; break;
        case ValueMetaInterface.TYPE_BOOLEAN: t = "BOOLEAN"; break;
        case ValueMetaInterface.TYPE_BINARY: case ValueMetaInterface.TYPE_SERIALIZABLE: t = "LONGBLOB"; break;
        case ValueMetaInterface.TYPE_INET: t = "VARCHAR(45)"; break;
        default: t = "LONGTEXT";
      }
    }
    return decorate(v, t, addFieldName, addCr);
  }
}
