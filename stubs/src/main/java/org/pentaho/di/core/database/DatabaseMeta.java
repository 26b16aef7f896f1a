// Stand-in for the ETL library's DatabaseMeta: only the members this plug-in calls.
package org.pentaho.di.core.database;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.pentaho.database.model.IDatabaseConnection;

/**
 * Connection settings plus the dialect. Identifiers are always quoted (quoted lower-case names
 * equal unquoted ones on PostgreSQL, and mixed-case or reserved names need the quotes).
 */
public class DatabaseMeta {
  public static final String ATTRIBUTE_CUSTOM_URL = "CUSTOM_URL";
  public static final String ATTRIBUTE_CUSTOM_DRIVER_CLASS = "CUSTOM_DRIVER_CLASS";

  private final String name;
  private final String type;
  private final String hostname;
  private final String port;
  private final String databaseName;
  private final String username;
  private final String password;
  private final DatabaseInterface dialect;
  private final Map<String, String> urlOptions = new LinkedHashMap<>();
  private String customUrl;
  private String customDriverClass;

  /** type is a database type short name or display name, e.g. "POSTGRESQL", "MySQL", "ORACLE". */
  public DatabaseMeta(String name, String type, String hostname, String port, String databaseName, String username,
      String password) {
    this.name = name;
    this.type = type == null ? "" : type.trim().toUpperCase(Locale.ROOT);
    this.hostname = hostname;
    this.databaseName = databaseName;
    this.username = username;
    this.password = password;
    if (this.type.contains("MYSQL") || this.type.contains("MARIADB")) {
      dialect = new MySQLDatabaseMeta();
    } else if (this.type.contains("ORACLE")) {
      dialect = new OracleDatabaseMeta();
    } else {
      dialect = new PostgreSQLDatabaseMeta(); // ANSI double-quote dialect for every other type
    }
    this.port = port == null || port.trim().isEmpty() ? String.valueOf(dialect.getDefaultDatabasePort()) : port.trim();
  }

  /**
   * From a host connection: its extra options "SHORTNAME.option" of its own type become URL
   * parameters; the CUSTOM_URL / CUSTOM_DRIVER_CLASS attributes override URL and driver.
   */
  public DatabaseMeta(IDatabaseConnection c) {
    this(c.getName(), c.getDatabaseType() == null ? null : c.getDatabaseType().getShortName(), c.getHostname(),
        c.getDatabasePort(), c.getDatabaseName(), c.getUsername(), c.getPassword());
    String prefix = type + ".";
    if (c.getExtraOptions() != null) {
      for (Map.Entry<String, String> e : c.getExtraOptions().entrySet()) {
        if (e.getKey().toUpperCase(Locale.ROOT).startsWith(prefix) && e.getKey().length() > prefix.length()) {
          urlOptions.put(e.getKey().substring(prefix.length()), e.getValue() == null ? "" : e.getValue());
        }
      }
    }
    if (c.getAttributes() != null) {
      customUrl = blankToNull(c.getAttributes().get(ATTRIBUTE_CUSTOM_URL));
      customDriverClass = blankToNull(c.getAttributes().get(ATTRIBUTE_CUSTOM_DRIVER_CLASS));
    }
  }

  /** The JDBC URL of a host connection. */
  public static String buildURL(IDatabaseConnection connection) {
    return new DatabaseMeta(connection).getURL();
  }

  private static String blankToNull(String s) {
    return s == null || s.trim().isEmpty() ? null : s.trim();
  }

  public String getName() {
    return name;
  }

  public DatabaseInterface getDatabaseInterface() {
    return dialect;
  }

  public String getDatabaseName() {
    return databaseName;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public String getDriverClass() {
    return customDriverClass != null ? customDriverClass : customUrl != null ? null : dialect.getDriverClass();
  }

  /** Throws IllegalStateException for a type with no known URL form and no CUSTOM_URL. */
  public String getURL() {
    if (customUrl != null) {
      return customUrl;
    }
    if (!type.contains("POSTGRES") && !type.contains("MYSQL") && !type.contains("MARIADB") && !type.contains("ORACLE")) {
      throw new IllegalStateException("No JDBC URL form for database type '" + type + "' of connection '" + name
          + "': set the " + ATTRIBUTE_CUSTOM_URL + " attribute");
    }
    StringBuilder url = new StringBuilder(dialect.getURL(hostname, port, databaseName == null ? "" : databaseName));
    if (dialect.supportsOptionsInURL()) {
      char sep = url.indexOf("?") < 0 ? '?' : '&';
      for (Map.Entry<String, String> e : urlOptions.entrySet()) {
        url.append(sep).append(encode(e.getKey())).append('=').append(encode(e.getValue()));
        sep = '&';
      }
    }
    return url.toString();
  }

  private static String encode(String s) {
    try {
      return URLEncoder.encode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  public String getStartQuote() {
    return dialect.getStartQuote();
  }

  public String getEndQuote() {
    return dialect.getEndQuote();
  }

  /** Wraps the name in the dialect's quotes (embedded quotes doubled) unless it is quoted already. */
  public String quoteField(String field) {
    if (field == null || field.isEmpty()) {
      return field;
    }
    String start = getStartQuote();
    String end = getEndQuote();
    if (field.length() > start.length() + end.length() && field.startsWith(start) && field.endsWith(end)) {
      return field;
    }
    return start + field.replace(end, end + end) + end;
  }

  /** A string literal with quotes doubled (and backslashes escaped for MySQL); null gives NULL. */
  public String quoteSQLString(String value) {
    if (value == null) {
      return "NULL";
    }
    String s = value.replace("'", "''");
    if (dialect instanceof MySQLDatabaseMeta) {
      s = s.replace("\\", "\\\\");
    }
    return "'" + s + "'";
  }

  /** The quoted table, prefixed with the quoted schema when one is given. */
  public String getQuotedSchemaTableCombination(String schemaName, String tableName) {
    String table = quoteField(tableName);
    return schemaName == null || schemaName.isEmpty() ? table : quoteField(schemaName) + "." + table;
  }

  /** A query that returns no row but the table's columns. */
  public String getSQLQueryFields(String tableName) {
    return "SELECT * FROM " + tableName + " WHERE 1=0";
  }

  @Override
  public String toString() {
    return name + " (" + type + ")";
  }
}
