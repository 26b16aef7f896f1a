/*
 * Runs SQL through Kettle's Database wrapper on host connections: inserts and updates built from
 * RowMetaAndData, statements and scripts, queries returned as JSON pages, and JDBC metadata about
 * schemas, tables and fields. Most methods that touch the database open a Database through connect
 * and disconnect it in a finally block, so no connection is held between calls. The insert and
 * update methods report failures as {success:false,msg} replies, while the statement and query
 * methods throw. The parameterized getSqlResultOptimize rewrites ${} and #{} markers found by
 * PARAMETER before it binds values and hands the statement to pagedResult.
 */
package com.dallerix.modeler.datasource.wizard.service.impl;

import com.dallerix.modeler.datasource.wizard.service.DatasourceServiceException;

import com.dallerix.modeler.metadata.service.DatabaseService;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pentaho.database.model.IDatabaseConnection;
import org.pentaho.di.core.RowMetaAndData;
import org.pentaho.di.core.database.Database;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;

/**
 * Runs the plugin's SQL on the host's connections: config rows, queries with paging, and database metadata.
 */
public class MultitableDatasourceService {

  /**
   * Matches ${name} or #{name} with optional spaces inside the braces; group 1 is the marker sign
   * and group 2 the name, which cannot hold braces or whitespace. For example "#{ id }" gives "#"
   * and "id".
   */
  private static final Pattern PARAMETER = Pattern.compile("([$#])\\{\\s*([^{}\\s]+)\\s*\\}");

  /**
   * Builds a new DatabaseMeta on each call; quoting and JDBC settings come from the given
   * connection.
   */
  public DatabaseMeta getDatabaseMeta(IDatabaseConnection connection) {
    return new DatabaseMeta(connection);
  }

  /**
   * Opens a Database with no parent logging object; the caller owns it and must disconnect it,
   * which every caller here does in a finally block.
   */
  private Database connect(IDatabaseConnection connection) throws Exception {
    Database database = new Database(null, getDatabaseMeta(connection));
    database.connect();
    return database;
  }

  /**
   * The {success,msg} reply shared by the insert, update and statement methods.
   */
  private static JSONObject result(boolean success, String msg) throws JSONException {
    JSONObject json = new JSONObject();
    json.put("success", success);
    json.put("msg", msg);
    return json;
  }

  /** Runs one prepared statement with the row's values bound in order. */
  private int execute(String sql, RowMetaInterface rowMeta, List<Object[]> rows, IDatabaseConnection connection)
    throws Exception {
    Database database = connect(connection);
    try {
      PreparedStatement ps = database.prepareSQL(sql);
      int count = 0;
      // Rows are bound and run one by one on the same prepared statement, and their update counts
      // are summed; two rows that each change one row give 2.
      for (Object[] row : rows) {
        database.setValues(rowMeta, row, ps);
        count += ps.executeUpdate();
      }
      ps.close();
      return count;
    } finally {
      database.disconnect();
    }
  }

  /**
   * Builds an INSERT with one ? per column in rowMeta order, so values bind by position. For
   * columns a and b into t, the result is INSERT INTO t (a, b) VALUES (?, ?), with each name
   * passed through quoteField.
   */
  private String insertSql(RowMetaInterface rowMeta, String tableName, DatabaseMeta databaseMeta) {
    StringBuilder names = new StringBuilder();
    StringBuilder values = new StringBuilder();
    for (int i = 0; i < rowMeta.size(); i++) {
      names.append(i > 0 ? ", " : "").append(databaseMeta.quoteField(rowMeta.getValueMeta(i).getName()));
      values.append(i > 0 ? ", ?" : "?");
    }
    return "INSERT INTO " + databaseMeta.quoteField(tableName) + " (" + names + ") VALUES (" + values + ")";
  }

  /**
   * Wraps the single row in a list so it takes the same path as insertRowList.
   */
  public JSONObject insertRow(RowMetaAndData row, String tableName, IDatabaseConnection connection)
    throws JSONException {
    List<RowMetaAndData> rows = new ArrayList<RowMetaAndData>();
    rows.add(row);
    return insertRowList(rows, tableName, connection);
  }

  /** Inserts rows that share the first row's columns. */
  public JSONObject insertRowList(List<RowMetaAndData> rows, String tableName, IDatabaseConnection connection)
    throws JSONException {
    // An empty list returns success without connecting, since there is no first row to take the
    // columns from.
    if (rows.isEmpty()) {
      return result(true, "0 rows inserted");
    }
    try {
      List<Object[]> data = new ArrayList<Object[]>();
      for (RowMetaAndData row : rows) {
        data.add(row.getData());
      }
      // Only the first row's meta builds the column list and drives binding, so every row's data
      // must follow the same column order.
      RowMetaInterface rowMeta = rows.get(0).getRowMeta();
      int count = execute(insertSql(rowMeta, tableName, getDatabaseMeta(connection)), rowMeta, data, connection);
      return result(true, count + " rows inserted");
    } catch (Exception e) {
      // Any failure, from connecting to binding a bad value, becomes a {success:false} reply
      // carrying the exception message instead of a thrown exception.
      return result(false, e.getMessage());
    }
  }

  /** Updates every other column of the rows whose keyColumn holds the row's key value. */
  public JSONObject updateRow(RowMetaAndData row, String keyColumn, String tableName, IDatabaseConnection connection)
    throws JSONException {
    // Non-key columns go into SET in row order, and the key value is appended after the loop so it
    // binds to the final ? in WHERE. A row (id, name, age) keyed on id gives SET name = ?, age = ?
    // WHERE id = ? with values bound as name, age, id.
    try {
      DatabaseMeta databaseMeta = getDatabaseMeta(connection);
      RowMetaAndData ordered = new RowMetaAndData();
      Object key = null;
      ValueMetaInterface keyMeta = null;
      StringBuilder sets = new StringBuilder();
      for (int i = 0; i < row.size(); i++) {
        ValueMetaInterface meta = row.getValueMeta(i);
        if (meta.getName().equals(keyColumn)) {
          keyMeta = meta;
          key = row.getData()[i];
        } else {
          // ordered.size() counts the SET columns added so far, so a comma goes before every
          // column but the first.
          sets.append(ordered.size() > 0 ? ", " : "").append(databaseMeta.quoteField(meta.getName())).append(" = ?");
          ordered.addValue(meta, row.getData()[i]);
        }
      }
      ordered.addValue(keyMeta, key);
      List<Object[]> data = new ArrayList<Object[]>();
      data.add(ordered.getData());
      int count = execute("UPDATE " + databaseMeta.quoteField(tableName) + " SET " + sets + " WHERE "
          + databaseMeta.quoteField(keyColumn) + " = ?", ordered.getRowMeta(), data, connection);
      return result(true, count + " rows updated");
    } catch (Exception e) {
      return result(false, e.getMessage());
    }
  }

  /**
   * Unlike the insert and update methods, a failure here is thrown as DatasourceServiceException
   * instead of being returned as success false.
   */
  public JSONObject execSql(String sql, IDatabaseConnection connection) throws DatasourceServiceException {
    try {
      Database database = connect(connection);
      try {
        return result(true, database.execStatement(sql) + " rows affected");
      } finally {
        database.disconnect();
      }
    } catch (Exception e) {
      throw new DatasourceServiceException(e.getMessage(), e);
    }
  }

  /** Runs a script of statements separated by semicolons at line ends. */
  public JSONObject execSqls(String script, IDatabaseConnection connection) throws DatasourceServiceException {
    int count = 0;
    // A statement ends at a semicolon followed by optional whitespace and then a line break or the
    // end of the script, so a semicolon in mid-line stays in the statement. For "a;\nb; c;" the
    // parts are "a" and "b; c".
    for (String sql : script.split(";\\s*(\\r?\\n|$)")) {
      // Blank pieces are skipped and not counted. Each statement runs on its own connection
      // through execSql, so the first failure stops the script after the earlier statements have
      // already been executed.
      if (sql.trim().length() > 0) {
        execSql(sql, connection);
        count++;
      }
    }
    try {
      return result(true, count + " statements");
    } catch (JSONException e) {
      throw new DatasourceServiceException(e.getMessage(), e);
    }
  }

  /** Rows in select-list order; limit 0 or less means all rows. */
  public List<Object[]> getSqlRows(String sql, IDatabaseConnection connection, int limit)
    throws DatasourceServiceException {
    try {
      Database database = connect(connection);
      try {
        Statement statement = database.getConnection().createStatement();
        // setMaxRows caps the rows the driver returns; with a limit of 0 or below no cap is set
        // and every row is read.
        if (limit > 0) {
          statement.setMaxRows(limit);
        }
        ResultSet rs = statement.executeQuery(sql);
        int columns = rs.getMetaData().getColumnCount();
        List<Object[]> rows = new ArrayList<Object[]>();
        while (rs.next()) {
          Object[] row = new Object[columns];
          for (int i = 0; i < columns; i++) {
            // JDBC columns are numbered from 1 and the array from 0.
            row[i] = rs.getObject(i + 1);
          }
          rows.add(row);
        }
        statement.close();
        return rows;
      } finally {
        database.disconnect();
      }
    } catch (Exception e) {
      throw new DatasourceServiceException(e.getMessage(), e);
    }
  }

  /**
   * One page of the query's rows: {"success":true,"meta":[{"name","type","sqlType"}],"data":[{column:value}]}; a
   * limit below 0 means all rows from start.
   */
  public JSONObject getSqlResultOptimize(String sql, IDatabaseConnection connection, int start, int limit)
    throws Exception {
    Database database = connect(connection);
    try {
      // The statement is prepared directly on the JDBC connection, so the SQL runs exactly as
      // given, with no marker substitution; the connection stays open until pagedResult has read
      // every row.
      PreparedStatement ps = database.getConnection().prepareStatement(sql);
      return pagedResult(ps, start, limit);
    } finally {
      database.disconnect();
    }
  }

  /** Runs the SQL on the named connection, in the schema when one is given; shape as above (the callers pass no params). */
  public JSONObject innerSqlQuery(String dbconn, String schema, String sql, JSONArray params) throws Exception {
    // The connection is looked up by name on each call; an unknown name throws
    // ConnectionServiceException before anything connects.
    Database database = connect(new ConnectionServiceImpl().getConnectionByName(dbconn));
    try {
      if (schema != null && schema.length() > 0) {
        // The schema is set on this JDBC connection only, which is closed in the finally block.
        database.getConnection().setSchema(schema);
      }
      // start 0 and limit -1 make pagedResult set no row cap and keep every row.
      return pagedResult(database.getConnection().prepareStatement(sql), 0, -1);
    } finally {
      database.disconnect();
    }
  }

  /**
   * The same page after the parameters are put in: ${name} as text, #{name} bound as a value. A value comes from params
   * ({name,value,datatype}, datatype 1 for numbers) or else from the default of its definition in paramDefs.
   */
  public JSONObject getSqlResultOptimize(String sql, JSONArray params, List<?> paramDefs, IDatabaseConnection connection,
      int start, int limit) throws Exception {
    // Each entry is [value, datatype] as strings or null. Definitions load first, and params then
    // overwrite them by name, so a value sent with the request wins over a definition's default.
    Map<String, String[]> values = new HashMap<String, String[]>();
    for (Object def : paramDefs == null ? new ArrayList<Object>() : paramDefs) {
      // Definitions that are not maps, or have no name, are ignored.
      if (def instanceof Map && ((Map<?, ?>) def).get("name") != null) {
        Map<?, ?> map = (Map<?, ?>) def;
        // When a default key is present it is used even if its value is null; value is read only
        // when there is no default key.
        Object value = map.containsKey("default") ? map.get("default") : map.get("value");
        values.put(String.valueOf(map.get("name")), new String[] { value == null ? null : String.valueOf(value),
          map.get("datatype") == null ? null : String.valueOf(map.get("datatype")) });
      }
    }
    for (int i = 0; params != null && i < params.length(); i++) {
      JSONObject param = params.optJSONObject(i);
      // A JSON null value stays null. A missing datatype becomes the empty string through
      // optString, so the value binds as a string.
      values.put(param.optString("name"), new String[] { param.isNull("value") ? null : param.optString("value"),
        param.optString("datatype") });
    }
    List<String[]> bound = new ArrayList<String[]>();
    StringBuffer text = new StringBuffer();
    Matcher m = PARAMETER.matcher(sql);
    // Matches are replaced in order: #{} becomes ? and its value is queued, so the queue follows
    // placeholder order, while ${} is pasted into the SQL text. For "a = #{x} AND t = '${y}'" with
    // x=5 and y=abc, the SQL becomes "a = ? AND t = 'abc'" with one bound value, 5.
    while (m.find()) {
      // A name with no definition and no param gets [null, null], which pastes nothing for ${} and
      // goes to setString for #{}.
      String[] value = values.containsKey(m.group(2)) ? values.get(m.group(2)) : new String[2];
      if ("#".equals(m.group(1))) {
        bound.add(value);
        m.appendReplacement(text, "?");
      } else {
        // quoteReplacement makes $ and backslash in the value literal; appendReplacement would
        // otherwise read them as group references.
        m.appendReplacement(text, Matcher.quoteReplacement(value[0] == null ? "" : value[0]));
      }
    }
    m.appendTail(text);
    Database database = connect(connection);
    try {
      PreparedStatement ps = database.getConnection().prepareStatement(text.toString());
      for (int i = 0; i < bound.size(); i++) {
        String[] value = bound.get(i);
        // Datatype "1" with non-blank text binds as a BigDecimal of the trimmed text, so " 12.50 "
        // binds as 12.50, and non-numeric text throws NumberFormatException. Every other value
        // goes through setString.
        if ("1".equals(value[1]) && value[0] != null && value[0].trim().length() > 0) {
          ps.setBigDecimal(i + 1, new BigDecimal(value[0].trim()));
        } else {
          ps.setString(i + 1, value[0]);
        }
      }
      return pagedResult(ps, start, limit);
    } finally {
      database.disconnect();
    }
  }

  /** Test mode 1: the fields as the ETL layer reads them (with withMeta), then the first rows. */
  public JSONObject getSqlResult1(String sql, IDatabaseConnection connection, int limit, JSONArray params,
      boolean withMeta) throws Exception {
    Database database = connect(connection);
    try {
      // The page and its JDBC meta come from pagedResult; with withMeta set, that meta is then
      // replaced by Kettle's field descriptions from getQueryFields, in fieldInfo's shape.
      JSONObject json = pagedResult(database.getConnection().prepareStatement(sql), 0, limit);
      if (withMeta) {
        JSONArray fields = new JSONArray();
        RowMetaInterface rowMeta = database.getQueryFields(sql, false, null, null);
        for (int i = 0; i < rowMeta.size(); i++) {
          fields.put(fieldInfo(rowMeta.getValueMeta(i)));
        }
        json.put("meta", fields);
      }
      return json;
    } finally {
      database.disconnect();
    }
  }

  /** Test mode 2: the first rows through a plain statement. */
  public JSONObject getSqlResult2(String sql, IDatabaseConnection connection, int limit, JSONArray params)
    throws Exception {
    JSONArray data = new JSONArray();
    // getSqlRows opens and closes its own connection. The rows come back as arrays in select
    // order, not as objects keyed by label as in pagedResult, and the reply carries no meta.
    for (Object[] row : getSqlRows(sql, connection, limit)) {
      JSONArray values = new JSONArray();
      for (Object value : row) {
        values.put(jsonValue(value));
      }
      data.put(values);
    }
    JSONObject json = result(true, "success");
    json.put("data", data);
    return json;
  }

  /** Test mode 3: the first rows read in a transaction with the fetch size set to the limit. */
  public JSONObject getSqlResult3(String sql, IDatabaseConnection connection, int limit, JSONArray params)
    throws Exception {
    Database database = connect(connection);
    try {
      // Auto-commit is switched off before the read, and the rollback after it ends that
      // transaction and discards any uncommitted changes the statement made.
      database.getConnection().setAutoCommit(false);
      PreparedStatement ps = database.getConnection().prepareStatement(sql);
      // Math.max keeps the fetch size at 1 or more when limit is 0 or negative.
      ps.setFetchSize(Math.max(limit, 1));
      JSONObject json = pagedResult(ps, 0, limit);
      database.getConnection().rollback();
      return json;
    } finally {
      database.disconnect();
    }
  }

  /**
   * Kettle's view of a field: type is the type description, dataType its numeric type code, and
   * originalType the database's own column type name.
   */
  private static JSONObject fieldInfo(ValueMetaInterface meta) throws JSONException {
    JSONObject field = new JSONObject();
    field.put("name", meta.getName());
    field.put("type", meta.getTypeDesc());
    field.put("dataType", meta.getType());
    field.put("length", meta.getLength());
    field.put("precision", meta.getPrecision());
    field.put("originalType", meta.getOriginalColumnTypeName());
    return field;
  }

  /** Schema names as the driver lists them. */
  public List<String> retrieveSchemasOptimize(IDatabaseConnection connection) throws Exception {
    Database database = connect(connection);
    try {
      List<String> schemas = new ArrayList<String>();
      // Asks the driver for its schema list directly, so schemas without tables are listed too,
      // unlike retrieveSchemas.
      ResultSet rs = database.getConnection().getMetaData().getSchemas();
      while (rs.next()) {
        schemas.add(rs.getString("TABLE_SCHEM"));
      }
      rs.close();
      return schemas;
    } finally {
      database.disconnect();
    }
  }

  /** Schema names that hold tables or views. */
  public List<String> retrieveSchemas(IDatabaseConnection connection) throws Exception {
    List<String> schemas = new ArrayList<String>();
    // Scans the tables and views of all schemas and keeps each schema name once, in first-seen
    // order. When the driver reports no schema, the entry is the empty string, because putting
    // null into a JSONObject leaves the key out.
    for (JSONObject table : tables(connection, null)) {
      if (!schemas.contains(table.optString("schema"))) {
        schemas.add(table.optString("schema"));
      }
    }
    return schemas;
  }

  /** Tables (type 1) and views (type 2) of the schema, keyed by their quoted schema.table name. */
  public Map<String, JSONObject> getDatabaseTableInfos(IDatabaseConnection connection, String schema) throws Exception {
    DatabaseMeta databaseMeta = getDatabaseMeta(connection);
    // The LinkedHashMap keeps the order in which the driver listed the tables.
    Map<String, JSONObject> infos = new LinkedHashMap<String, JSONObject>();
    for (JSONObject table : tables(connection, schema)) {
      // The key is built with getQuotedSchemaTableCombination, the same form checkTablesExist
      // passes to isTableExists.
      infos.put(databaseMeta.getQuotedSchemaTableCombination(table.optString("schema"), table.optString("name")), table);
    }
    return infos;
  }

  private List<JSONObject> tables(IDatabaseConnection connection, String schema) throws Exception {
    Database database = connect(connection);
    try {
      List<JSONObject> tables = new ArrayList<JSONObject>();
      // The null catalog and schema do not narrow the search, % matches every table name, and only
      // the TABLE and VIEW types are returned.
      ResultSet rs = database.getConnection().getMetaData().getTables(null, schema, "%", new String[] { "TABLE", "VIEW" });
      while (rs.next()) {
        JSONObject table = new JSONObject();
        table.put("schema", rs.getString("TABLE_SCHEM"));
        table.put("name", rs.getString("TABLE_NAME"));
        // Anything the driver does not report as VIEW gets type "1".
        table.put("type", "VIEW".equals(rs.getString("TABLE_TYPE")) ? "2" : "1");
        tables.add(table);
      }
      rs.close();
      return tables;
    } finally {
      database.disconnect();
    }
  }

  /** Marks each {schema, table} (or {schema, name}) element of the array with exist true or false. */
  public void checkTablesExist(JSONArray tables, IDatabaseConnection connection) throws Exception {
    DatabaseMeta databaseMeta = getDatabaseMeta(connection);
    for (int i = 0; i < tables.length(); i++) {
      JSONObject table = tables.optJSONObject(i);
      // When an element has both keys, table wins over name.
      String name = table.has("table") ? table.optString("table") : table.optString("name");
      // A missing schema is passed as null. Each element costs one probe query through
      // isTableExists, and each probe opens its own connection.
      table.put("exist", isTableExists(databaseMeta.getQuotedSchemaTableCombination(
          table.optString("schema", null), name), connection));
    }
  }

  /** [schema, table] of a schema.table name, quoted or not; the schema is null when the name has none. */
  public static String[] getSchemaTablePair(DatabaseMeta databaseMeta, String fullTableName) {
    // An alternation of the database's start and end quote strings, each escaped so it matches
    // literally.
    String quote = Pattern.quote(databaseMeta.getStartQuote()) + "|" + Pattern.quote(databaseMeta.getEndQuote());
    // Optional group 1 is the schema before the first dot: either a quoted token without dots or
    // any text without dots; group 2 is the rest. With double quotes, "sales"."orders" gives sales
    // and orders, orders gives null and orders, and a.b.c gives a and b.c.
    Matcher m = Pattern.compile("^(?:((?:" + quote + ")[^.]*?(?:" + quote + ")|[^.]*)\\.)?(.*)$").matcher(fullTableName);
    // matches() has to run before group() can be read.
    m.matches();
    // Quote characters are removed from both parts wherever they occur.
    return new String[] { m.group(1) == null ? null : m.group(1).replaceAll(quote, ""), m.group(2).replaceAll(quote, "") };
  }

  /** The fields of a table: name, type, dataType, length, precision and originalType. */
  public JSONArray getTableFieldsInfo(String schema, String table, IDatabaseConnection connection, Boolean refresh,
      Boolean useJdbcMeta) throws Exception {
    DatabaseService database = new DatabaseService(getDatabaseMeta(connection));
    // The Kettle variable is set before connect, from useJdbcMeta, with null counted as false.
    database.setVariable("KETTLE_COMPATIBILITY_USE_JDBC_METADATA", String.valueOf(Boolean.TRUE.equals(useJdbcMeta)));
    database.connect();
    try {
      // A null refresh counts as false.
      RowMetaInterface rowMeta = database.getTableFieldsMeta(schema, table, Boolean.TRUE.equals(refresh));
      JSONArray fields = new JSONArray();
      for (int i = 0; i < rowMeta.size(); i++) {
        fields.put(fieldInfo(rowMeta.getValueMeta(i)));
      }
      return fields;
    } finally {
      database.disconnect();
    }
  }

  /**
   * Reads one page. Max rows is start plus limit so the driver stops at the end of the page, and
   * rows before start are read and dropped. Start 20 and limit 10 give max rows 30, keeping
   * indexes 20 to 29. A negative limit sets no cap; limit 0 with start 10 caps at 10 rows and
   * keeps none, and with start 0 it calls setMaxRows(0), which JDBC treats as no cap.
   */
  private static JSONObject pagedResult(PreparedStatement ps, int start, int limit) throws Exception {
    if (limit >= 0) {
      ps.setMaxRows(Math.max(start, 0) + limit);
    }
    ResultSet rs = ps.executeQuery();
    ResultSetMetaData md = rs.getMetaData();
    JSONArray meta = new JSONArray();
    // meta lists each column's label, database type name and java.sql.Types code, in select order.
    for (int i = 1; i <= md.getColumnCount(); i++) {
      JSONObject field = new JSONObject();
      field.put("name", md.getColumnLabel(i));
      field.put("type", md.getColumnTypeName(i));
      field.put("sqlType", md.getColumnType(i));
      meta.put(field);
    }
    JSONArray data = new JSONArray();
    for (int index = 0; rs.next(); index++) {
      if (index < start) {
        continue;
      }
      JSONObject row = new JSONObject();
      for (int i = 1; i <= md.getColumnCount(); i++) {
        // Rows are objects keyed by column label, so when two columns share a label only the later
        // value is kept.
        row.put(md.getColumnLabel(i), jsonValue(rs.getObject(i)));
      }
      data.put(row);
    }
    ps.close();
    JSONObject json = new JSONObject();
    json.put("success", true);
    json.put("meta", meta);
    json.put("data", data);
    return json;
  }

  private static Object jsonValue(Object value) {
    // Null becomes JSONObject.NULL so the key stays in the row; numbers and booleans pass through,
    // and anything else, dates included, becomes its toString text.
    if (value == null) {
      return JSONObject.NULL;
    }
    return value instanceof Number || value instanceof Boolean ? value : value.toString();
  }

  public boolean checkTableExists(String schema, String table, IDatabaseConnection connection) throws Exception {
    Database database = connect(connection);
    try {
      // Unlike isTableExists, this searches driver metadata with schema and table used as
      // patterns, so _ and % in a name act as wildcards, and a table of any type counts.
      ResultSet rs = database.getConnection().getMetaData().getTables(null, schema, table, null);
      boolean exists = rs.next();
      rs.close();
      return exists;
    } finally {
      database.disconnect();
    }
  }

  /** Whether the already quoted schema.table can be read. */
  public boolean isTableExists(String quotedSchemaTable, IDatabaseConnection connection) {
    try {
      // The WHERE 1=0 query returns no rows, so it only probes the table; any
      // DatasourceServiceException, from a missing table, missing rights or a failed connect,
      // gives false.
      getSqlRows("SELECT 1 FROM " + quotedSchemaTable + " WHERE 1=0", connection, 1);
      return true;
    } catch (DatasourceServiceException e) {
      return false;
    }
  }

  /** A java.sql.Types code as the value type the plugin binds with: 11 stands for TIME. */
  public static int transDataType(int sqlType) {
    // All integer, decimal and floating codes map to TYPE_NUMBER, and codes not listed, such as
    // VARCHAR or BOOLEAN, fall through to TYPE_STRING; for example Types.BIGINT returns
    // TYPE_NUMBER.
    switch (sqlType) {
      case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: case Types.DECIMAL:
      case Types.NUMERIC: case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
        return ValueMetaInterface.TYPE_NUMBER;
      case Types.DATE:
        return ValueMetaInterface.TYPE_DATE;
      case Types.TIMESTAMP:
        return ValueMetaInterface.TYPE_TIMESTAMP;
      case Types.TIME:
        return 11;
      default:
        return ValueMetaInterface.TYPE_STRING;
    }
  }
}
