// Stand-in for the ETL library's DatabaseInterface: only the members this plug-in calls.
package org.pentaho.di.core.database;

import org.pentaho.di.core.row.ValueMetaInterface;

/** One database dialect: driver, URL, identifier quotes and DDL column types. */
public interface DatabaseInterface {
  String getDriverClass();

  int getDefaultDatabasePort();

  String getURL(String hostname, String port, String databaseName);

  /** Whether extra options may be appended to the URL as ?k=v&... parameters. */
  default boolean supportsOptionsInURL() {
    return true;
  }

  default String getStartQuote() {
    return "\"";
  }

  default String getEndQuote() {
    return "\"";
  }

  /**
   * The column's SQL type for CREATE/ALTER TABLE; a field named as tk or pk becomes a big integer
   * key (auto-increment when useAutoinc). addFieldName prefixes the quoted name, addCr ends with a
   * line break.
   */
  String getFieldDefinition(ValueMetaInterface v, String tk, String pk, boolean useAutoinc, boolean addFieldName,
      boolean addCr);

  /** Shared by the dialects: decorates a bare SQL type as getFieldDefinition asks. */
  default String decorate(ValueMetaInterface v, String sqlType, boolean addFieldName, boolean addCr) {
    String name = addFieldName ? getStartQuote() + v.getName().replace(getEndQuote(), getEndQuote() + getEndQuote())
        + getEndQuote() + " " : "";
    return name + sqlType + (addCr ? "\n" : "");
  }

  default boolean isKey(ValueMetaInterface v, String tk, String pk) {
    String n = v.getName();
    return n != null && !n.isEmpty() && (n.equalsIgnoreCase(tk) || n.equalsIgnoreCase(pk));
  }
}
