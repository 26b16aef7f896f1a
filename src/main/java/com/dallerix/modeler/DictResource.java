/*
 * Serves a REST API for code-to-value dictionaries: two HTML pages read from the plugin directory,
 * plus create, update, delete and read of rows in the dict_config table on the configuration
 * connection. A dictionary row either stores its entries as a JSON array in detail or holds SQL in
 * detail that is run on the connection named in dbconn. fetchDict turns one row into a
 * code-to-value map and keeps it in the shared DICT_CACHE. update and delete purge cached maps by
 * name, and RemoveCacheTask jobs on the shared TIMER purge them after the row's expire seconds.
 * update, delete, query, data and fetchDict all read rows through innerQuery.
 */
package com.dallerix.modeler;

import com.dallerix.modeler.datasource.utils.SqlUtil;
import com.dallerix.modeler.datasource.wizard.service.impl.ConnectionServiceImpl;
import com.dallerix.modeler.datasource.wizard.service.impl.MultitableDatasourceService;

import java.io.File;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

import mondrian.util.DictQuery;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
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
import org.pentaho.platform.engine.security.SecurityHelper;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

@Path ("/datafor-modeler/api/dict")
public class DictResource implements DictQuery {


  protected static final Log logger = LogFactory.getLog ( DictResource.class );

  // Resolved once when the class loads, so the platform application context must already exist by
  // then.
  private static final String PLUGIN_DIR = PentahoSystem.getApplicationContext ().getSolutionPath ( "system/datafor-modeler/" );
  private static final String TABLE_NAME = "dict_config";
  // innerQuery matches row[j] to COLUMNS[j] by position, so this order sets both the select list
  // and the JSON keys. add_by is written on insert but is not listed here, so it is never
  // returned.
  private static final String[] COLUMNS = { "id", "name", "dbconn", "schema", "detail", "type", "default", "desc", "expire",
    "add_time", "update_time", "update_by" };

  // Keyed by dictionary name. Each get, put and remove is synchronized on its own, but fetchDict's
  // lookup and its later put are separate calls.
  private static Map<String, Map<String, String>> DICT_CACHE = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());
  // One timer thread shared by every expiry task, so scheduled removals run one after another.
  private static Timer TIMER = new Timer();

  @GET
  @Produces ( "text/html" )
  @Path ( "/index" )
  public String pageIndex ( @Context HttpServletRequest req, @Context HttpServletResponse res ) {
    String webName = PentahoRequestContextHolder.getRequestContext().getContextPath();

    String html = null;
    String path = PLUGIN_DIR + "/resources/ui/dict_index.html";
    File file = new File(path);
    if (!file.exists()) {
      return html;
    }
    try {
      html = FileUtils.readFileToString(file, "utf-8");
      html = html.replace("__WEBAPP_NAME__", webName);
      html = html.replace("__LOAD_VARIABLE__", DataforCoreResources.getLoadTime());
    } catch (Exception e) {
      html = null;
    }
    return html;
  }

  @GET
  @Produces ( "text/html" )
  @Path ( "/edit" )
  public String pageUpdate ( @Context HttpServletRequest req, @Context HttpServletResponse res ) {
    String webName = PentahoRequestContextHolder.getRequestContext().getContextPath();

    String html = null;
    String path = PLUGIN_DIR + "/resources/ui/dict_edit.html";
    File file = new File(path);
    if (!file.exists()) {
      return html;
    }
    try {
      html = FileUtils.readFileToString(file, "utf-8");
      html = html.replace("__WEBAPP_NAME__", webName);
      html = html.replace("__LOAD_VARIABLE__", DataforCoreResources.getLoadTime());
    } catch (Exception e) {
      html = null;
    }
    return html;
  }

  @POST
  @Produces ( "application/json" )
  @Path ( "/update" )
  public String update (
    @FormParam ( "id" ) String id,
    @FormParam ( "name" ) String name,
    @FormParam ( "dbconn" ) String dbconn,
    @FormParam ( "schema" ) String schema,
    @FormParam ( "detail" ) String detail,
    @FormParam ( "type" ) String type,
    @FormParam ( "default" ) String defaults,
    @FormParam ( "desc" ) String desc,
    @FormParam ( "expire" ) Long expire
    ) throws JSONException {
    JSONObject json = new JSONObject ();
    boolean isInsert = false;
    try {
      String condition = " where 1=1 ";

      boolean hasCondition = false;
      IDatabaseConnection connection = ConnectionServiceImpl.fetchConfigConnection();

      MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
      DatabaseMeta databaseMeta = multitableDatasourceService.getDatabaseMeta(connection);

      if(id == null || "".equals(id)) {
        isInsert = true;
      } else {
        condition += " and " + databaseMeta.quoteField("id") + "=" + databaseMeta.quoteSQLString(id) + "";
        hasCondition = true;
      }

      // One timestamp feeds both update_time and add_time, so an inserted row gets matching
      // values.
      Timestamp curTime = new Timestamp (System.currentTimeMillis ()); //获取系统当前时间 

      RowMetaAndData table = new RowMetaAndData ();
      table.addValue ( new ValueMeta ( "name", ValueMeta.TYPE_STRING ), name );
      table.addValue ( new ValueMeta ( "dbconn", ValueMeta.TYPE_STRING ), dbconn );
      table.addValue ( new ValueMeta ( "schema", ValueMeta.TYPE_STRING ), schema );
      table.addValue ( new ValueMeta ( "detail", ValueMeta.TYPE_STRING ), detail );
      table.addValue ( new ValueMeta ( "type", ValueMeta.TYPE_STRING ), type );
      table.addValue ( new ValueMeta ( "default", ValueMeta.TYPE_STRING ), defaults );
      table.addValue ( new ValueMeta ( "desc", ValueMeta.TYPE_STRING ), desc );
      table.addValue ( new ValueMeta ( "expire", ValueMeta.TYPE_INTEGER ), expire );
      table.addValue ( new ValueMeta ( "update_time", ValueMeta.TYPE_STRING ), curTime );
      Authentication existingAuth = SecurityContextHolder.getContext ().getAuthentication ();
      String username = null;
      // update_by is only set when a caller is authenticated. add_by on insert may therefore be
      // null.
      if ( existingAuth != null ) {
        username = existingAuth.getName ();
        table.addValue ( new ValueMeta ( "update_by", ValueMeta.TYPE_STRING ), username );
      }

      if ( isInsert ) {
        // A new dictionary's id is its name, so its first id equals its name.
        table.addValue ( new ValueMeta ( "id", ValueMeta.TYPE_STRING ), name );
        table.addValue ( new ValueMeta ( "add_by", ValueMeta.TYPE_STRING ), username  );
        table.addValue ( new ValueMeta ( "add_time", ValueMeta.TYPE_STRING ), curTime  );
        // Inserts do not touch DICT_CACHE.
        json = multitableDatasourceService.insertRow (table, TABLE_NAME, connection);
        
      } else {
        table.addValue ( new ValueMeta ( "id", ValueMeta.TYPE_STRING ), id );
        // The old row is read before updateRow so its previous name is still known. The cast picks
        // the String overload, because a bare null would match both innerQuery overloads.
        JSONArray old = innerQuery((String) null, id).optJSONArray("data");
        json = multitableDatasourceService.updateRow (table, "id", TABLE_NAME, connection);

        // Both names are purged. Renaming "sex" to "gender" drops the cached "gender" and "sex"
        // maps.
        DICT_CACHE.remove(name);
        if (old != null && old.length() > 0) {
          DICT_CACHE.remove(old.optJSONObject(0).optString("name"));
        }
      }
    } catch ( Exception e ) {
      e.printStackTrace ();
      json.put ( "success", false );
      json.put ( "msg", e.getMessage() );
      e.printStackTrace ();
    }

    return json.toString ();
  }

  @POST
  @Produces ( "application/json" )
  @Path ( "/delete" )
  public String delete (
    @FormParam ( "name" ) String name,
    @FormParam ( "id" ) String id) throws JSONException {
    JSONObject json = new JSONObject ();
    String sql = "delete from ";
    try {
      String condition = " where 1=1 ";

      boolean hasCondition = false;
      IDatabaseConnection connection = ConnectionServiceImpl.fetchConfigConnection();

      MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
      DatabaseMeta databaseMeta = multitableDatasourceService.getDatabaseMeta(connection);

      // The table name is quoted and used without a schema.
      sql += databaseMeta.getQuotedSchemaTableCombination(null, TABLE_NAME);

      if(name != null && !"".equals(name)) {
        condition += " and " + databaseMeta.quoteField("name") + "=" + databaseMeta.quoteSQLString(name) + "";
        hasCondition = true;
      }

      if(id != null && !"".equals(id)) {
        condition += " and " + databaseMeta.quoteField("id") + "=" + databaseMeta.quoteSQLString(id) + "";
        hasCondition = true;
      }

      // Without any filter the statement would empty the whole table, so the request is refused.
      if(hasCondition) {
        sql += condition;

        // The rows are read before the delete runs, because afterwards their names can no longer
        // be found for purging from the cache.
        JSONArray doomed = innerQuery(name, id).optJSONArray("data");
        json = multitableDatasourceService.execSql(sql, connection);
        for (int i = 0; doomed != null && i < doomed.length(); i++) {
          DICT_CACHE.remove(doomed.optJSONObject(i).optString("name"));
        }
      } else {
        json.put ( "success", false );
        json.put ( "msg", "one condition at least");
      }
    } catch ( Exception e ) {
      e.printStackTrace ();
      json.put ( "success", false );
      // The message includes the SQL text built so far.
      json.put ( "msg", sql + ":"+ e.getMessage() );
    }
    return json.toString ();
  }

  @POST
  @Produces ( "application/json" )
  @Path ( "/query" )
  public String query (
    @FormParam ( "name" ) String name,
    @FormParam ( "id" ) String id) throws JSONException {
    return innerQuery(name, id).toString();
  }

  @POST
  @Produces ( "application/json" )
  @Path ( "/data" )
  public String data (
    @FormParam ( "name" ) String name,
    @FormParam ( "id" ) String id) throws JSONException {
    JSONObject result = new JSONObject();

    JSONObject json = innerQuery (name, id);

    JSONArray data = json.optJSONArray("data");
    JSONArray items = new JSONArray();
    if(data != null && data.length() > 0) {
      // innerQuery orders by add_time descending, so this is the newest match.
      JSONObject piece = data.optJSONObject(0);

      String type = piece.optString("type");
      String detail = piece.optString("detail");
      String dbconn = piece.optString("dbconn");

      result.put("config", piece);

      if(StringUtils.isNotBlank(detail)) {
        // Every type other than "2" is parsed as a JSON array here, while fetchDict parses only
        // type "3" that way.
        if(!"2".equals(type)) {
          try {
            items = new JSONArray(detail);
          } catch (Exception e) {
            result.put("success", false);
            result.put("msg", e.getMessage());
            return result.toString();
          }
        } else {
          try {

            JSONObject sqlResult = new MultitableDatasourceService().innerSqlQuery(dbconn, piece.optString("schema"), detail, null);
            items = sqlResult.optJSONArray("data");
          } catch (Exception e) {
            result.put("success", false);
            result.put("msg", e.getMessage());
            return result.toString();
          }
        }
      }
    }

    result.put("success", true);
    result.put("msg", "");
    result.put("data", items);
    return result.toString();
  }

  // Filters on id and name only when they are non-empty, so two empty arguments return every row.
  // On failure the result has success false and no data key, so callers' optJSONArray("data")
  // yields null.
  public JSONObject innerQuery(String name, String id) throws JSONException {
    JSONObject json = new JSONObject ();
    try {
      String[] columns = COLUMNS;

      // Starting with "where 1=1" lets each present filter be appended with " and ".
      String condition = " where 1=1 ";

      IDatabaseConnection connection = ConnectionServiceImpl.fetchConfigConnection();

      MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
      DatabaseMeta databaseMeta = multitableDatasourceService.getDatabaseMeta(connection);
      if(id != null && !"".equals(id)) {
        condition += " and " + databaseMeta.quoteField("id") + "=" + databaseMeta.quoteSQLString(id) + "";
      }
      if(name != null && !"".equals(name)) {
        condition += " and " + databaseMeta.quoteField("name") + "=" + databaseMeta.quoteSQLString(name) + "";
      }
      condition += " ORDER BY add_time desc";
      List<Object[]> rows = multitableDatasourceService.getSqlRows ( "select " + SqlUtil.concat(columns, databaseMeta) + " from " +
        databaseMeta.getQuotedSchemaTableCombination(null, TABLE_NAME)
        + condition , connection, 0 );

      JSONArray data = new JSONArray ();
      int columnSize = columns.length;
      for ( Object[] row : rows ) {
        JSONObject piece = new JSONObject ();
        for ( int j = 0; j < columnSize; j++ ) {
          // A null column leaves its key out, so later optString calls on that key see "".
          if ( row[j] != null ) {
            piece.put ( columns[j], row[j] );
          }
        }
        data.put ( piece );
      }

      json.put ( "success", true );
      json.put ( "msg", "" );
      json.put ( "data", data );
    } catch ( Exception e ) {
      e.printStackTrace ();
      json.put ( "success", false );
      json.put ( "msg", e.getMessage() );
      e.printStackTrace ();
    }
    return json;
  }

  // Same as the String overload, but name must match any entry of names through
  // SqlUtil.concatMatchSqls. The rows are not ordered, and a null or empty collection adds no name
  // filter.
  public JSONObject innerQuery(Collection<String> names, String id) throws JSONException {
    JSONObject json = new JSONObject ();
    try {
      String[] columns = COLUMNS;

      String condition = " where 1=1 ";

      IDatabaseConnection connection = ConnectionServiceImpl.fetchConfigConnection();

      MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
      DatabaseMeta databaseMeta = multitableDatasourceService.getDatabaseMeta(connection);
      if(id != null && !"".equals(id)) {
        condition += " and " + databaseMeta.quoteField("id") + "=" + databaseMeta.quoteSQLString(id) + "";
      }
      if(names != null && names.size() > 0) {
        condition += " and " + databaseMeta.quoteField("name") + SqlUtil.concatMatchSqls(names, databaseMeta) + "";
      }
      List<Object[]> rows = multitableDatasourceService.getSqlRows ( "select " + SqlUtil.concat(columns, databaseMeta) + " from " +
        databaseMeta.getQuotedSchemaTableCombination(null, TABLE_NAME)
        + condition , connection, 0 );

      JSONArray data = new JSONArray ();
      int columnSize = columns.length;
      for ( Object[] row : rows ) {
        JSONObject piece = new JSONObject ();
        for ( int j = 0; j < columnSize; j++ ) {
          if ( row[j] != null ) {
            piece.put ( columns[j], row[j] );
          }
        }
        data.put ( piece );
      }

      json.put ( "success", true );
      json.put ( "msg", "" );
      json.put ( "data", data );
    } catch ( Exception e ) {
      e.printStackTrace ();
      json.put ( "success", false );
      json.put ( "msg", e.getMessage() );
      e.printStackTrace ();
    }
    return json;
  }

  // fetchDict stores the row's default under "_SYS_DEFAULT".
  public String fetchDefault(Map<String, String> dict) {
    return dict.get("_SYS_DEFAULT");
  }

  // Falls back to the default when key is absent. For example, with
  // {"1":"Male","_SYS_DEFAULT":"Unknown"}, key "9" gives "Unknown".
  public String fetchValue(Map<String, String> dict, String key) {
    String value = dict.get(key);
    if(value == null) {
      return dict.get("_SYS_DEFAULT");
    }
    return value;
  }

  // fetchDict never returns null, so an unknown dictionary gives an empty map and a null result.
  public String fetchValue(String dictName, String key) {
    Map<String, String> dict = fetchDict(dictName);

    String value = dict.get(key);
    if(value == null) {
      return dict.get("_SYS_DEFAULT");
    }
    return value;
  }

  // A cache hit returns the cached map object itself. On a miss the config row is read inside
  // runAsSystem, so the lookup does not depend on the caller's rights. The map is cached only when
  // a row is found and the callable completes. With no row, or after an exception, the partly
  // filled map is returned uncached and the next call queries again.
  public Map<String, String> fetchDict(final String name) {
    Map<String, String> result = DICT_CACHE.get(name);
    if(result != null) {
      return result;
    }

    final Map<String, String> map = new HashMap<String, String>();

    try {

      SecurityHelper.getInstance().runAsSystem(new Callable<Void>() {
        @Override
        public Void call() throws Exception {
          JSONArray rows = innerQuery(name, null).optJSONArray("data");
          if(rows != null && rows.length() > 0) {
            JSONObject piece = rows.optJSONObject(0);
            // A null default column was left out by innerQuery, so optString gives "". fetchValue
            // then returns "" rather than null for unknown codes.
            String aDefault = piece.optString("default");
            map.put("_SYS_DEFAULT", aDefault);
            String detail = piece.optString("detail");
            String type = piece.optString("type");
            // optLong yields 0 when expire is absent, so expire is never null here, and addDict
            // turns 0 into one day.
            Long expire = piece.optLong("expire");
            // type 3: detail holds a JSON array; type 2: detail is SQL run on dbconn

            JSONArray data = null;
            // JSON entries are read by the fixed keys "code" and "value". SQL results use their
            // first two columns by position, taken from meta.
            String codeColumn = "code";
            String valueColumn = "value";
            if("3".equals(type)) {
              data = new JSONArray(detail);
            } else if("2".equals(type)) {
              String dbconn = piece.optString("dbconn");
              ConnectionServiceImpl connectionServiceImpl = new ConnectionServiceImpl();
              IDatabaseConnection connection = connectionServiceImpl.getConnectionByName(dbconn);
              MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
              JSONObject jsonObject = multitableDatasourceService.innerSqlQuery(dbconn, piece.optString("schema"), detail, null);
              data = jsonObject.optJSONArray("data");
              JSONArray meta = jsonObject.optJSONArray("meta");
              // With fewer than two columns, the names stay "code" and "value", which the query's
              // rows may not contain.
              if(meta == null || meta.length() < 2) {
                logger.warn("dict " + name + " 's columns should >2");
              } else {
                codeColumn = meta.optJSONObject(0).optString("name");
                valueColumn = meta.optJSONObject(1).optString("name");
              }
            } else {
              // For other types data stays null, and the map holding only the default is still
              // cached below.
              logger.warn("dict type " + type + " not supported");
            }
            if(data != null) {
              int size = data == null ? 0 : data.length();
              for(int i = 0; i < size; i++) {
                JSONObject item = data.optJSONObject(i);
                try {
                  // A missing key gives "" rather than throwing. A non-object entry makes item
                  // null, and the resulting exception only logs and skips it. A repeated code
                  // keeps its last value.
                  map.put(item.optString(codeColumn), item.optString(valueColumn));
                } catch (Exception e) {
                  logger.warn(item + " not contain code and value column");
                }
              }
            }
            // Cached even when no entries were loaded.
            addDict(name, map, expire);
          }
          return null;
        }
      });

    } catch (Exception e) {
      logger.error ( e );
    }




    return map;
  }

  // A null expire caches without expiry, and a value of zero or less means 86400 seconds. Seconds
  // are multiplied by 1000 for the timer, so 600 removes the entry after 600000 ms. Removal is by
  // name, so an earlier task can drop a map reloaded after it was scheduled.
  public void addDict(String name, Map<String, String> map, Long expire) {

    if(expire == null) {
      DICT_CACHE.put(name, map);
    } else {
      if(expire <=0) {
        expire = 24L * 3600;
      }
      DICT_CACHE.put(name, map);
      TIMER.schedule(new RemoveCacheTask(name), expire * 1000);
    }
  }

  // Removes one name from DICT_CACHE when the shared timer fires.
  public static class RemoveCacheTask extends TimerTask {

    private String name;

    public RemoveCacheTask(String name) {
      this.name = name;
    }

    @Override
    public void run() {
      DICT_CACHE.remove(name);
    }
  }


}
