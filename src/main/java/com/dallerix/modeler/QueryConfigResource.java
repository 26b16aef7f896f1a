/*
 * Stores and serves rows of a `query_config` table that lives in the configuration database, and
 * serves two HTML pages for managing them. The page handlers read a template from the plugin's
 * `ui` folder and fill in the web context path and a load-time value. The JSON endpoints build
 * filters from form fields and pass row data or SQL to `MultitableDatasourceService`, using the
 * connection returned by `ConnectionServiceImpl.fetchConfigConnection()`. Every JSON response
 * carries `success` and `msg`, and errors are turned into that shape instead of being thrown.
 */
package com.dallerix.modeler;

import com.dallerix.modeler.datasource.utils.SqlUtil;
import com.dallerix.modeler.datasource.wizard.service.impl.ConnectionServiceImpl;
import com.dallerix.modeler.datasource.wizard.service.impl.MultitableDatasourceService;

import java.io.File;
import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pentaho.database.model.IDatabaseConnection;
import org.pentaho.di.core.RowMetaAndData;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.row.ValueMeta;
import org.pentaho.platform.engine.core.system.PentahoRequestContextHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * 查询控制
 */

@Path("/datafor-modeler/api/query")
public class QueryConfigResource {

  protected static final Log logger = LogFactory.getLog(QueryConfigResource.class);
  /**
   * Resolved once, when the class loads, from the platform's solution path; both page handlers
   * append `resources/ui/<page>.html` to it.
   */
  private static final String PLUGIN_DIR =
      PentahoSystem.getApplicationContext().getSolutionPath("system/datafor-modeler/");
  private static final String TABLE_NAME = "query_config";
  /**
   * `innerQuery` maps each result value to a key by its position in this array, so the order here
   * must match the order of the selected columns.
   */
  private static final String[] COLUMNS = {"id", "dbconn", "schema", "tbname", "sql", "enable",
      "add_time", "add_by", "update_time", "update_by"};

  /**
   * Serves the list page; the request and response parameters are accepted but not used.
   */
  @GET
  @Produces(MediaType.TEXT_HTML)
  @Path("/index")
  public String pageIndex(@javax.ws.rs.core.Context HttpServletRequest req,
      @javax.ws.rs.core.Context HttpServletResponse res) {
    String webName = PentahoRequestContextHolder.getRequestContext().getContextPath();
    String html = null;
    String path =
        PLUGIN_DIR + "/resources/" + "ui" + "/query_index.html";
    File file = new File(path);
    // A missing template gives a null body rather than an error status.
    if (!file.exists()) {
      return html;
    }
    try {
      html = FileUtils.readFileToString(file, "utf-8");
      // The template holds placeholders that are replaced with the servlet context path and a
      // load-time string from `DataforCoreResources`.
      html = html.replace("__WEBAPP_NAME__", webName);
      html = html.replace("__LOAD_VARIABLE__", DataforCoreResources.getLoadTime());
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
      // A read failure is logged and also gives a null body, the same as a missing file.
      html = null;
    }
    return html;
  }

  /**
   * Serves the edit page in the same way as `pageIndex`, from the `query_edit.html` template.
   */
  @GET
  @Produces(MediaType.TEXT_HTML)
  @Path("/edit")
  public String pageUpdate(@javax.ws.rs.core.Context HttpServletRequest req,
      @javax.ws.rs.core.Context HttpServletResponse res) {
    String webName = PentahoRequestContextHolder.getRequestContext().getContextPath();
    String html = null;
    String path = PLUGIN_DIR + "/resources/" + "ui" + "/query_edit.html";
    File file = new File(path);
    if (!file.exists()) {
      return html;
    }
    try {
      html = FileUtils.readFileToString(file, "utf-8");
      html = html.replace("__WEBAPP_NAME__", webName);
      html = html.replace("__LOAD_VARIABLE__", DataforCoreResources.getLoadTime());
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
      html = null;
    }
    return html;
  }

  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/update")
  public String update(@FormParam("id") String id, @FormParam("dbconn") String dbconn,
      @FormParam("schema") String schema, @FormParam("tbname") String tbname,
      @FormParam("sql") String sql,
      @DefaultValue("1") @FormParam("enable") String enable) throws JSONException {
    // `enable` defaults to "1" at the JAX-RS layer; `innerUpdate` applies the same default again
    // for direct Java callers.
    JSONObject json = this.innerUpdate(id, dbconn, schema, tbname, sql, enable);
    return json.toString();
  }

  /**
   * Inserts a new row when `id` is null or empty, and otherwise updates the row whose id matches.
   * Returns the service's JSON result with `id` added to it.
   */
  public JSONObject innerUpdate(String id, String dbconn, String schema, String tbname,
      String sql, String enable) throws JSONException {
    if (enable == null || "".equals(enable)) {
      enable = "1";
    }
    JSONObject json = new JSONObject();
    boolean isInsert = false;
    try {
      IDatabaseConnection connection = ConnectionServiceImpl.fetchConfigConnection();
      MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();

      if (id == null || "".equals(id)) {
        isInsert = true;
      }
      // One timestamp serves as both `update_time` and, on insert, `add_time`, so a newly inserted
      // row has equal values in the two columns.
      Timestamp curTime = new Timestamp(System.currentTimeMillis());
      // 准备更新数据
      RowMetaAndData table = new RowMetaAndData();
      table.addValue(new ValueMeta("dbconn", ValueMeta.TYPE_STRING), dbconn);
      table.addValue(new ValueMeta("schema", ValueMeta.TYPE_STRING), schema);
      table.addValue(new ValueMeta("tbname", ValueMeta.TYPE_STRING), tbname);
      table.addValue(new ValueMeta("sql", ValueMeta.TYPE_STRING), sql);
      table.addValue(new ValueMeta("enable", ValueMeta.TYPE_STRING), enable);
      table.addValue(new ValueMeta("update_time", ValueMeta.TYPE_STRING), curTime);
      Authentication existingAuth = SecurityContextHolder.getContext().getAuthentication();
      String username = null;
      // With no authenticated user, `update_by` is left out of the row, so an update keeps
      // whatever value is already stored.
      if (existingAuth != null) {
        username = existingAuth.getName();
        table.addValue(new ValueMeta("update_by", ValueMeta.TYPE_STRING), username);
      }
      // 新增或更新
      if (isInsert) { // insert
        // A UUID such as `123e4567-e89b-12d3-a456-426614174000` becomes a 32-character key once
        // its hyphens are removed.
        id = UUID.randomUUID().toString().replaceAll("-", "");
        table.addValue(new ValueMeta("id", ValueMeta.TYPE_STRING), id);
        // `username` may be null here when no user is authenticated, and it is written to `add_by`
        // as null.
        table.addValue(new ValueMeta("add_by", ValueMeta.TYPE_STRING), username);
        table.addValue(new ValueMeta("add_time", ValueMeta.TYPE_STRING), curTime);
        json = multitableDatasourceService.insertRow(table, TABLE_NAME, connection);
      } else {
        table.addValue(new ValueMeta("id", ValueMeta.TYPE_STRING), id);
        // Uses `id` as the key column to match; every other value in `table` is written to the
        // matched row.
        json = multitableDatasourceService.updateRow(table, "id", TABLE_NAME, connection);
      }
      // Echoing the id lets a caller of an insert learn the key that was generated.
      json.put("id", id);
    } catch (Exception e) {
      e.printStackTrace();
      json.put("success", false);
      json.put("msg", e.getMessage());
      e.printStackTrace();
    }
    return json;
  }

  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/delete")
  public String delete(@FormParam("id") String id, @FormParam("dbconn") String dbconn,
      @FormParam("schema") String schema, @FormParam("tbname") String tbname,
      @FormParam("enable") String enable) throws JSONException {
    JSONObject json = new JSONObject();
    // Declared outside the try block so the error message can include as much of the statement as
    // had been built.
    String sql = "delete from ";
    try {
      // The always-true `1=1` lets every filter below start with " and ", whichever filters are
      // present.
      String condition = " where 1=1 ";
      boolean hasCondition = false;
      IDatabaseConnection connection = ConnectionServiceImpl.fetchConfigConnection();
      MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
      DatabaseMeta databaseMeta = multitableDatasourceService.getDatabaseMeta(connection);
      sql += databaseMeta.getQuotedSchemaTableCombination(null, TABLE_NAME);

      // Each non-empty field adds one equality test, with the value quoted by `DatabaseMeta`; e.g.
      // id "abc" gives roughly `where 1=1 and "id"='abc'`, with the exact quoting set by the
      // database dialect.
      if (id != null && !"".equals(id)) {
        condition +=
            " and " + databaseMeta.quoteField("id") + "=" + databaseMeta.quoteSQLString(id);
        hasCondition = true;
      }
      if (dbconn != null && !"".equals(dbconn)) {
        condition += " and " + databaseMeta.quoteField("dbconn") + "="
            + databaseMeta.quoteSQLString(dbconn);
        hasCondition = true;
      }
      if (schema != null && !"".equals(schema)) {
        condition += " and " + databaseMeta.quoteField("schema") + "="
            + databaseMeta.quoteSQLString(schema);
        hasCondition = true;
      }
      if (tbname != null && !"".equals(tbname)) {
        condition += " and " + databaseMeta.quoteField("tbname") + "="
            + databaseMeta.quoteSQLString(tbname);
        hasCondition = true;
      }
      if (enable != null && !"".equals(enable)) {
        condition += " and " + databaseMeta.quoteField("enable") + "="
            + databaseMeta.quoteSQLString(enable);
        hasCondition = true;
      }

      // refuse to delete without any condition
      if (hasCondition) {
        sql += condition;
        // All filters are ANDed together, so only rows that match every given field are deleted.
        json = multitableDatasourceService.execSql(sql, connection);
      } else {
        json.put("success", false);
        json.put("msg", "one condition at least");
      }
    } catch (Exception e) {
      e.printStackTrace();
      json.put("success", false);
      json.put("msg", sql + ":" + e.getMessage());
    }
    return json.toString();
  }

  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/query")
  public String query(@FormParam("id") String id, @FormParam("dbconn") String dbconn,
      @FormParam("schema") String schema, @FormParam("tbname") String tbname,
      @FormParam("enable") String enable) throws JSONException {
    // Takes the same filters as `delete`; when all of them are empty, every row is returned.
    return this.innerQuery(id, dbconn, schema, tbname, enable).toString();
  }

  /**
   * Builds a SELECT over `COLUMNS` with the ANDed equality filters and returns `{success, msg,
   * data}`, where `data` holds one object per row.
   */
  public JSONObject innerQuery(String id, String dbconn, String schema, String tbname,
      String enable) throws JSONException {
    JSONObject json = new JSONObject();

    try {

      // 查询
      String[] columns = COLUMNS;
      String condition = " where 1=1 ";
      IDatabaseConnection connection = ConnectionServiceImpl.fetchConfigConnection();
      MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
      DatabaseMeta databaseMeta = multitableDatasourceService.getDatabaseMeta(connection);

      if (id != null && !"".equals(id)) {
        condition +=
            " and " + databaseMeta.quoteField("id") + "=" + databaseMeta.quoteSQLString(id);
      }
      if (dbconn != null && !"".equals(dbconn)) {
        condition += " and " + databaseMeta.quoteField("dbconn") + "="
            + databaseMeta.quoteSQLString(dbconn);
      }
      if (schema != null && !"".equals(schema)) {
        condition += " and " + databaseMeta.quoteField("schema") + "="
            + databaseMeta.quoteSQLString(schema);
      }
      if (tbname != null && !"".equals(tbname)) {
        condition += " and " + databaseMeta.quoteField("tbname") + "="
            + databaseMeta.quoteSQLString(tbname);
      }
      if (enable != null && !"".equals(enable)) {
        condition += " and " + databaseMeta.quoteField("enable") + "="
            + databaseMeta.quoteSQLString(enable);
      }

      // The `0` passed to `getSqlRows` is handed on to the service unchanged.
      List<Object[]> rows =
          multitableDatasourceService
              .getSqlRows("select " + SqlUtil.concat(columns, databaseMeta) + " from "
                  + databaseMeta.getQuotedSchemaTableCombination(null, TABLE_NAME) + condition,
                  connection, 0);
      JSONArray data = new JSONArray();
      int columnSize = columns.length;
      // Each row's values are read by position and keyed with the matching entry of `COLUMNS`.
      for (Object[] row : rows) {
        JSONObject piece = new JSONObject();
        for (int j = 0; j < columnSize; j++) {
          // Null columns are left out of the JSON object rather than written as JSON null.
          if (row[j] != null) {
            piece.put(columns[j], row[j]);
          }
        }
        data.put(piece);
      }
      json.put("success", true);
      json.put("msg", "");
      json.put("data", data);

    } catch (Exception e) {
      json.put("success", false);
      json.put("msg", e.getMessage());
    }
    return json;
  }
}
