/*
 * REST endpoints that manage row-level authorization groups kept in three tables on the config
 * connection: one group row per group, config rows that hold a schema, table, rows value and SQL
 * per group, and granted rows that hold a name and type per group. Each public endpoint checks
 * ConnectionServiceImpl.canManage for the connection involved and then delegates to an inner
 * method. The inner methods build SQL with DatabaseMeta quoting and run it through
 * MultitableDatasourceService. Saves replace a group's child rows, and successful saves and batch
 * deletes call updateAuthVersion to stamp a per-connection system property. Results are ResultUtil
 * JSON objects, with rows under a "data" array.
 */
package com.dallerix.modeler;

import com.dallerix.modeler.datasource.utils.ResultUtil;
import com.dallerix.modeler.datasource.utils.SessionUtils;
import com.dallerix.modeler.datasource.utils.SqlUtil;
import com.dallerix.modeler.datasource.wizard.service.impl.ConnectionServiceImpl;
import com.dallerix.modeler.datasource.wizard.service.impl.MultitableDatasourceService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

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
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaTimestamp;

@Path("/datafor-modeler/api/auth/row")
public class AuthConfigRowResource {
  protected static final Log logger = LogFactory.getLog(AuthConfigRowResource.class);
  /**
   * Config and granted rows point at a group through group_id, which holds the group table's id;
   * deleteBatch sweeps child rows whose group_id no longer matches any group.
   */
  private static final String TABLE_GROUP_NAME = "auth_group_row";
  private static final String TABLE_CONFIG_NAME = "auth_config_row";
  private static final String TABLE_GRANTED_NAME = "auth_granted_row";

  /**
   * Each array is passed to SqlUtil.concat for the select list and is also used to name the JSON
   * keys, so position j in a result row is stored under columns[j].
   */
  private static final String[] GROUP_COLUMNS = new String[]{"id", "dbconn", "enable", "editable", "tenant_id", "add_time", "add_by", "update_time", "update_by"};
  private static final String[] CONFIG_COLUMNS = new String[]{"id", "group_id", "dbconn", "schema", "tbname", "rows", "sql"};
  /**
   * Granted rows have no id of their own and are identified only by group_id, name and type.
   */
  private static final String[] GRANTED_COLUMNS = new String[]{"group_id", "name", "type"};

  /**
   * Requires manage rights on the body's dbconn. When an id is given, it also requires rights on
   * the connection already stored for that group if it differs. For example, body dbconn A with a
   * stored group on B needs rights on both A and B before innerUpdate runs.
   */
  @POST
  @Consumes( { MediaType.APPLICATION_JSON })
  @Produces({ MediaType.APPLICATION_JSON })
  @Path("/update")
  public String update(String json) throws JSONException {
    JSONObject input = new JSONObject(json);
    String dbconn = input.optString("dbconn");
    boolean canManage = ConnectionServiceImpl.canManage(dbconn);
    if (!canManage){
      return ResultUtil.fail("401", "No administrative privileges:"+dbconn).toString();
    }
    String groupId = input.optString("id");
    if (StringUtils.isNotEmpty(groupId)) {
      JSONObject existingInput = new JSONObject();
      existingInput.put("id", groupId);
      // Only the id is used as a filter, so the stored group is found whatever connection it
      // belongs to.
      JSONObject existing = innerQuery(existingInput);
      JSONArray groups = existing.optJSONArray("data");
      // A missing data array means innerQuery failed, and its failure object is passed back
      // unchanged; an unknown id gives an empty array, so the loop is skipped and innerUpdate
      // treats the request as an update.
      if (groups == null) {
        return existing.toString();
      }
      for (int i = 0; i < groups.length(); i++) {
        JSONObject group = groups.optJSONObject(i);
        // A null entry is treated as stored connection "", so canManage("") then decides.
        String storedConn = group == null ? "" : group.optString("dbconn");
        if (!dbconn.equals(storedConn) && !ConnectionServiceImpl.canManage(storedConn)) {
          return ResultUtil.fail("401", "No administrative privileges:"+storedConn).toString();
        }
      }
    }
    return innerUpdate(input).toString();
  }

  /**
   * Does no permission check itself, so callers must check first. An empty id means insert with a
   * new id, otherwise update by id. After the group row is written, config and granted child rows
   * are rebuilt under the resulting id. Any exception becomes a 500 result.
   */
  public JSONObject innerUpdate(JSONObject input) {
    String dbconn = input.optString("dbconn");
    JSONObject result = new JSONObject();
    try {
      IDatabaseConnection connection = ConnectionServiceImpl.fetchConfigConnection();
      MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
      String group_id = input.optString("id");
      boolean isInsert = StringUtils.isEmpty(group_id);
      String id = group_id;
      // optString falls back to "1" only when the key is absent, so a group is enabled and
      // editable unless the body says otherwise.
      String enable = input.optString("enable", "1");
      String editable = input.optString("editable", "1");
      String desc = input.optString("desc");
      // One timestamp is shared, so on insert add_time and update_time are equal.
      Timestamp curTime = new Timestamp(System.currentTimeMillis());
      RowMetaAndData table = new RowMetaAndData();
      table.addValue(new ValueMeta("dbconn", ValueMetaInterface.TYPE_STRING), dbconn);
      table.addValue(new ValueMeta("enable", ValueMetaInterface.TYPE_STRING), enable);
      table.addValue(new ValueMeta("editable", ValueMetaInterface.TYPE_STRING), editable);
      table.addValue(new ValueMeta("desc", ValueMetaInterface.TYPE_STRING), desc);
      table.addValue(new ValueMetaTimestamp("update_time"), curTime);
      String username = SessionUtils.fetchUsername();
      table.addValue(new ValueMeta("update_by", ValueMetaInterface.TYPE_STRING), username);
      if (isInsert) {
        // A random UUID is 36 characters with four dashes, so the stored id is 32 hex characters.
        id = UUID.randomUUID().toString().replaceAll("-", "");
        table.addValue(new ValueMeta("id", ValueMetaInterface.TYPE_STRING), id);
        table.addValue(new ValueMeta("add_by", ValueMetaInterface.TYPE_STRING), username);
        table.addValue(new ValueMetaTimestamp("add_time"), curTime);
        result = multitableDatasourceService.insertRow(table, TABLE_GROUP_NAME, connection);
      } else {
        JSONObject storedInput = new JSONObject();
        storedInput.put("id", group_id);
        JSONArray stored = innerQuery(storedInput).optJSONArray("data");
        // The stored row locks the update only if it exists and its editable is not "1"; a missing
        // row does not block.
        boolean storedLocked = stored != null && stored.length() > 0 && !"1".equals(stored.optJSONObject(0).optString("editable"));
        // A request carrying editable other than "1" is refused on update, so this path cannot
        // switch an existing group to non-editable; only an insert can store such a value.
        if(!"1".equals(editable) || storedLocked){
          result.put("success",false);
          result.put("msg","you can not editable");
          return result;
        }
        table.addValue(new ValueMeta("id", ValueMetaInterface.TYPE_STRING), id);
        // Rows are matched on the id column; every other value in the row, including dbconn,
        // overwrites the stored one.
        result = multitableDatasourceService.updateRow(table,"id",TABLE_GROUP_NAME, connection);
      }
      // Returning the id lets an insert caller learn the generated key.
      result.put("id",id);
      DatabaseMeta databaseMeta = multitableDatasourceService.getDatabaseMeta(connection);
      // Existing configs are cleared only on update, and only when the key is present. An empty
      // configList therefore removes all configs, and an absent key keeps them. An insert has
      // nothing to clear because its id is new.
      if(!isInsert && input.has("configList")){
        String sql = "delete from " + databaseMeta.getQuotedSchemaTableCombination(null, TABLE_CONFIG_NAME) + " where "
                + databaseMeta.quoteField("group_id") + "=" + databaseMeta.quoteSQLString(group_id);
        multitableDatasourceService.execSql(sql,connection);
      }
      JSONArray configList = input.optJSONArray("configList");
      // A missing or non-array configList gives zero rows, and insertRowList is still called with
      // the empty list.
      int length = configList == null ? 0 : configList.length();
      List<RowMetaAndData> rowMetaAndDataList = new ArrayList<>();
      for(int i = 0; i < length; i++){
        // A non-object entry yields null here, and the optString calls below then throw, which the
        // outer catch turns into a 500 result.
        JSONObject config = configList.optJSONObject(i);
        RowMetaAndData rowMetaAndData = new RowMetaAndData();
        // Every save gives replaced configs fresh ids, so config ids do not survive an update.
        String configId = UUID.randomUUID().toString().replaceAll("-", "");
        rowMetaAndData.addValue(new ValueMeta("id", ValueMetaInterface.TYPE_STRING), configId);
        rowMetaAndData.addValue(new ValueMeta("group_id", ValueMetaInterface.TYPE_STRING), id);
        // A child row takes the group's dbconn from the request, not from the config entry.
        rowMetaAndData.addValue(new ValueMeta("dbconn", ValueMetaInterface.TYPE_STRING), dbconn);
        rowMetaAndData.addValue(new ValueMeta("schema", ValueMetaInterface.TYPE_STRING), config.optString("schema"));
        rowMetaAndData.addValue(new ValueMeta("tbname", ValueMetaInterface.TYPE_STRING), config.optString("tbname"));
        rowMetaAndData.addValue(new ValueMeta("rows", ValueMetaInterface.TYPE_STRING), config.optString("rows"));
        rowMetaAndData.addValue(new ValueMeta("sql", ValueMetaInterface.TYPE_STRING), config.optString("sql"));
        rowMetaAndDataList.add(rowMetaAndData);
      }
      try {
        // A failure here returns 500 after the group row and the config delete have already run,
        // and the granted steps are not reached.
        multitableDatasourceService.insertRowList(rowMetaAndDataList, TABLE_CONFIG_NAME, connection);
      } catch (Exception e) {
        e.printStackTrace();
        return ResultUtil.fail("500", e.getMessage());
      }
      // Same replace rule as for configs: present key on update clears existing grants, absent key
      // keeps them.
      if(!isInsert && input.has("grantedList")){
        String sql = "delete from " + databaseMeta.getQuotedSchemaTableCombination(null, TABLE_GRANTED_NAME) + " where "
                + databaseMeta.quoteField("group_id") + "=" + databaseMeta.quoteSQLString(group_id);
        multitableDatasourceService.execSql(sql,connection);
      }
      JSONArray grantedList = input.optJSONArray("grantedList");
      int grantedLength = grantedList == null ? 0 : grantedList.length();
      List<RowMetaAndData> grantedRows = new ArrayList<>();
      for(int i = 0; i < grantedLength; i++){
        JSONObject granted = grantedList.optJSONObject(i);
        RowMetaAndData rowMetaAndData = new RowMetaAndData();
        rowMetaAndData.addValue(new ValueMeta("group_id", ValueMetaInterface.TYPE_STRING), id);
        rowMetaAndData.addValue(new ValueMeta("name", ValueMetaInterface.TYPE_STRING), granted.optString("name"));
        rowMetaAndData.addValue(new ValueMeta("type", ValueMetaInterface.TYPE_STRING), granted.optString("type"));
        grantedRows.add(rowMetaAndData);
      }
      try {
        multitableDatasourceService.insertRowList(grantedRows, TABLE_GRANTED_NAME, connection);
      } catch (Exception e) {
        e.printStackTrace();
        return ResultUtil.fail("500", e.getMessage());
      }

    } catch (Exception e) {
      e.printStackTrace();
      return ResultUtil.fail("500", e.getMessage());
    }
    // Reached only when no step above returned early, so refused edits and failures leave the
    // version unchanged.
    updateAuthVersion(dbconn);
    return result;
  }

  /**
   * With a dbconn filter, permission is checked once for that connection. Without one, groups from
   * every connection are read and only those on connections the caller manages are kept. For
   * example, five groups on A, A, B, A, C lead to three canManage calls.
   */
  @POST
  @Consumes( { MediaType.APPLICATION_JSON })
  @Produces({ MediaType.APPLICATION_JSON })
  @Path("/query")
  public String query(String json) throws JSONException {
    JSONObject input = new JSONObject(json);
    String dbconn = input.optString("dbconn");
    if (StringUtils.isNotEmpty(dbconn)) {
      boolean canManage = ConnectionServiceImpl.canManage(dbconn);
      if (!canManage){
        return ResultUtil.fail("401", "No administrative privileges:"+dbconn).toString();
      }
      return innerQuery(input).toString();
    } else {
      JSONObject result = innerQuery(input);
      JSONArray data = result.optJSONArray("data");
      if (data == null) {
        return result.toString();
      }
      JSONArray dataNew = new JSONArray();
      boolean canManage = false;
//      为了减少查询，把可管理的连接保存到hasAccess对象中
      Map<String, Boolean> hasAccess = new HashMap<>();
      for (int i = 0; i < data.length(); i++) {
        JSONObject group = data.optJSONObject(i);
        String groupConn = group.optString("dbconn");
        if (!hasAccess.containsKey(groupConn)){
          hasAccess.put(groupConn, ConnectionServiceImpl.canManage(groupConn));
        }
        // The cache is filled just above for every connection seen, so this lookup always finds a
        // value.
        canManage = hasAccess.get(groupConn);
        if (canManage){
          dataNew.put(group);
        }
      }
      // Only the data array is replaced; any other keys innerQuery put in the result are returned
      // as they were.
      result.put("data", dataNew);
      return result.toString();
    }
  }

  /**
   * Requires dbconn and group_id and manage rights on dbconn. It then confirms the group exists on
   * that connection before reading its grants, so a group id from another connection returns an
   * empty data array instead of that group's grants.
   */
  @POST
  @Consumes( { MediaType.APPLICATION_JSON })
  @Produces({ MediaType.APPLICATION_JSON })
  @Path("/granted/query")
  public String grantedQuery(String jsonStr) throws JSONException {
    JSONObject input = new JSONObject(jsonStr);
    String dbconn = input.optString("dbconn");
    String group_id = input.optString("group_id");
    if (StringUtils.isEmpty(dbconn)){
      return ResultUtil.fail("400", "dbconn cannot be empty").toString();
    }
    if (StringUtils.isEmpty(group_id)){
      return ResultUtil.fail("400", "group_id cannot be empty").toString();
    }
    boolean canManage = ConnectionServiceImpl.canManage(dbconn);
    if (!canManage){
      return ResultUtil.fail("401", "No administrative privileges:"+dbconn).toString();
    }
    JSONObject groupInput = new JSONObject();
    groupInput.put("id", group_id);
    groupInput.put("dbconn", dbconn);
    JSONObject groups = innerQuery(groupInput);
    JSONArray groupData = groups.optJSONArray("data");
    if (groupData == null || groupData.length() == 0) {
      return groups.toString();
    }
    // The whole body is passed on, so type and auth_id filters in it also apply; innerGrantedQuery
    // does not read dbconn.
    return innerGrantedQuery(input).toString();
  }

  /**
   * Does not look up the group first, but innerConfigQuery also filters on the dbconn column, so
   * only config rows stored under the checked connection are returned.
   */
  @POST
  @Consumes( { MediaType.APPLICATION_JSON })
  @Produces({ MediaType.APPLICATION_JSON })
  @Path("/config/query")
  public String configQuery(String jsonStr) throws JSONException {
    JSONObject input = new JSONObject(jsonStr);
    String dbconn = input.optString("dbconn");
    String group_id = input.optString("group_id");
    if (StringUtils.isEmpty(dbconn)){
      return ResultUtil.fail("400", "dbconn cannot be empty").toString();
    }
    if (StringUtils.isEmpty(group_id)){
      return ResultUtil.fail("400", "group_id cannot be empty").toString();
    }
    boolean canManage = ConnectionServiceImpl.canManage(dbconn);
    if (!canManage){
      return ResultUtil.fail("401", "No administrative privileges:"+dbconn).toString();
    }
    return innerConfigQuery(input).toString();
  }

  /**
   * The where clause starts with 1=1 so that each filter can be appended with " and". Empty
   * filters are skipped, so an empty input selects every group. withConfig and withGranted each
   * add one child query per group; for example, ten groups with both flags run twenty-one selects.
   */
  public JSONObject innerQuery(JSONObject input) {
    String id = input.optString("id");
    String dbconn = input.optString("dbconn");
    String enable = input.optString("enable");
    String editable = input.optString("editable");
    boolean withGranted = input.optBoolean("withGranted",false);
    boolean withConfig = input.optBoolean("withConfig",false);
    try {
      String[] columns = GROUP_COLUMNS;
      StringBuilder condition = new StringBuilder(" where 1=1 ");
      IDatabaseConnection connection = ConnectionServiceImpl.fetchConfigConnection();
      MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
      DatabaseMeta databaseMeta = multitableDatasourceService.getDatabaseMeta(connection);
      if (id != null && !("").equals(id)) {
        condition.append(" and " + databaseMeta.quoteField("id") + "=" + databaseMeta.quoteSQLString(id));
      }
      if (dbconn != null && !("").equals(dbconn)) {
        condition.append(" and " + databaseMeta.quoteField("dbconn") + "=" + databaseMeta.quoteSQLString(dbconn));
      }
      if (enable != null && !("").equals(enable)) {
        condition.append(" and " + databaseMeta.quoteField("enable") + "=" + databaseMeta.quoteSQLString(enable));
      }
      if (editable != null && !("").equals(editable)) {
        condition.append(" and " + databaseMeta.quoteField("editable") + "=" + databaseMeta.quoteSQLString(editable));
      }
      List<Object[]> rows = multitableDatasourceService.getSqlRows(
              "select " + SqlUtil.concat(columns, databaseMeta) + " from "
                      + databaseMeta.getQuotedSchemaTableCombination(null, TABLE_GROUP_NAME)
                      + condition.toString(),
              connection, 0);
      JSONArray data = new JSONArray();
      int columnSize = columns.length;
      for (final Object[] row : rows) {
        JSONObject piece = new JSONObject();
        for (int j = 0; j < columnSize; j++) {
          // Null columns are left out of the JSON, so callers see a missing key rather than null.
          if (row[j] != null) {
            piece.put(columns[j], row[j]);
          }
        }
        if(withConfig){
          JSONObject configInput = new JSONObject();
          configInput.put("group_id", piece.optString("id"));
          JSONArray configList = innerConfigQuery(configInput).optJSONArray("data");
          // The child lookup's data array is attached as is; if that lookup failed, the key gets
          // no array.
          piece.put("configList", configList);
        }
        if(withGranted) {
          JSONObject grantedInput = new JSONObject();
          grantedInput.put("group_id", piece.optString("id"));
          JSONArray granted = innerGrantedQuery(grantedInput).optJSONArray("data");
          piece.put("grantedList", granted);
        }
        data.put(piece);
      }
      return ResultUtil.success(data);
    } catch (Exception e) {
      return ResultUtil.fail("500", e.getMessage());
    }
  }


  /**
   * Filters config rows by whichever fields in the input are non-empty. With withGranted, each
   * config gets the grants of its own group, narrowed by the request's type.
   */
  public JSONObject innerConfigQuery(JSONObject input) {
    String id = input.optString("id");
    String group_id = input.optString("group_id");
    String dbconn = input.optString("dbconn");
    String schema = input.optString("schema");
    String tbname = input.optString("tbname");
    String enable = input.optString("enable");
    String editable = input.optString("editable");
    boolean withGranted = input.optBoolean("withGranted",false);
    String type = input.optString("type");

    try {
      String[] columns = CONFIG_COLUMNS;
      StringBuilder condition = new StringBuilder(" where 1=1 ");
      IDatabaseConnection connection = ConnectionServiceImpl.fetchConfigConnection();
      MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
      DatabaseMeta databaseMeta = multitableDatasourceService.getDatabaseMeta(connection);
      if (StringUtils.isNotEmpty(id)) {
        condition.append(" and " + databaseMeta.quoteField("id") + "=" + databaseMeta.quoteSQLString(id));
      }
      if (StringUtils.isNotEmpty(group_id)) {
        condition.append(" and " + databaseMeta.quoteField("group_id") + "=" + databaseMeta.quoteSQLString(group_id));
      }
      if (StringUtils.isNotEmpty(dbconn)) {
        condition.append(" and " + databaseMeta.quoteField("dbconn") + "=" + databaseMeta.quoteSQLString(dbconn));
      }
      if (schema != null && !("").equals(schema)) {
        condition.append(" and " + databaseMeta.quoteField("schema") + "=" + databaseMeta.quoteSQLString(schema));
      }
      if (tbname != null && !("").equals(tbname)) {
        condition.append(" and " + databaseMeta.quoteField("tbname") + "=" + databaseMeta.quoteSQLString(tbname));
      }
      if (enable != null && !("").equals(enable)) {
        condition.append(" and " + databaseMeta.quoteField("enable") + "=" + databaseMeta.quoteSQLString(enable));
      }
      if (editable != null && !("").equals(editable)) {
        condition.append(" and " + databaseMeta.quoteField("editable") + "=" + databaseMeta.quoteSQLString(editable));
      }
      List<Object[]> rows = multitableDatasourceService.getSqlRows(
              "select " + SqlUtil.concat(columns, databaseMeta) + " from " + databaseMeta.getQuotedSchemaTableCombination(null, TABLE_CONFIG_NAME)
                      + condition.toString(),
              connection, 0);
      JSONArray data = new JSONArray();
      int columnSize = columns.length;
      for (final Object[] row : rows) {
        JSONObject piece = new JSONObject();
        for (int j = 0; j < columnSize; j++) {
          if (row[j] != null) {
            piece.put(columns[j], row[j]);
          }
        }
        if(withGranted) {
          JSONObject grantedInput = new JSONObject();
          grantedInput.put("group_id", piece.optString("group_id"));
          // An empty type adds no type filter, so all grants of the group are attached.
          grantedInput.put("type", type);
          JSONArray granted = innerGrantedQuery(grantedInput).optJSONArray("data");
          piece.put("grantedList", granted);
        }
        data.put(piece);
      }
      return ResultUtil.success(data);
    } catch (Exception e) {
      return ResultUtil.fail("500", e.getMessage());
    }
  }
  /**
   * Filters granted rows by auth_id, group_id and type when non-empty; an empty input returns
   * granted rows for all groups.
   */
  public JSONObject innerGrantedQuery(JSONObject input) {
    try {
      String auth_id = input.optString("auth_id");
      String group_id = input.optString("group_id");
      String type = input.optString("type");
      String[] columns = GRANTED_COLUMNS;
      StringBuilder condition = new StringBuilder(" where 1=1 ");
      IDatabaseConnection connection = ConnectionServiceImpl.fetchConfigConnection();
      MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
      DatabaseMeta databaseMeta = multitableDatasourceService.getDatabaseMeta(connection);
      if (StringUtils.isNotEmpty(auth_id)) {
        condition.append(" and " + databaseMeta.quoteField("auth_id") + "=" + databaseMeta.quoteSQLString(auth_id));
      }
      if (StringUtils.isNotEmpty(group_id)) {
        condition.append(" and " + databaseMeta.quoteField("group_id") + "=" + databaseMeta.quoteSQLString(group_id));
      }
      if (StringUtils.isNotEmpty(type)) {
        condition.append(" and " + databaseMeta.quoteField("type") + "=" + databaseMeta.quoteSQLString(type));
      }
      List<Object[]> rows = multitableDatasourceService.getSqlRows(
              "select " + SqlUtil.concat(columns, databaseMeta) + " from "
                      + databaseMeta.getQuotedSchemaTableCombination(null, TABLE_GRANTED_NAME)+ condition.toString(),
              connection, 0);
      JSONArray data = new JSONArray();
      int columnSize = columns.length;
      for (final Object[] row : rows) {
        JSONObject piece = new JSONObject();
        for(int j = 0; j < columnSize; j++){
          if(row[j] != null){
            piece.put(columns[j],row[j]);
          }
        }
        data.put(piece);
      }
      return ResultUtil.success(data);
    }catch(Exception e){
      return ResultUtil.fail("500",e.getMessage());
    }
  }

  /**
   * The body is an array of objects holding id and dbconn. Each entry is marked in place with
   * success, code and msg, and the whole array is returned. Entries without an id or on unmanaged
   * connections fail; the rest are grouped by connection and deleted with one statement per
   * connection. For example, A:g1, B:g2, A:g3 with only A manageable runs one delete with id in
   * (g1, g3) and marks g2 with 401.
   */
  @POST
  @Consumes( { MediaType.APPLICATION_JSON })
  @Produces({ MediaType.APPLICATION_JSON })
  @Path("/deleteBatch")
  public String deleteBatch(String jsonStr) throws JSONException {
    JSONArray input = new JSONArray(jsonStr);
    Map<String, List<Integer>> indexMap = new HashMap<>();
    try {
      IDatabaseConnection connection = ConnectionServiceImpl.fetchConfigConnection();
      MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
      DatabaseMeta databaseMeta = multitableDatasourceService.getDatabaseMeta(connection);
      // Caches canManage per connection so each connection is checked once per batch.
      Map<String, Boolean> canManageMap = new HashMap<>();
      boolean canManage;
      for(int i = 0; i < input.length(); i++){
        // A non-object entry yields null, and the next line then throws, which the outer catch
        // turns into a 500 for the whole batch.
        JSONObject one = input.optJSONObject(i);
        String dbconn = one.optString("dbconn");
        String id = one.optString("id");
        if(StringUtils.isEmpty(id)){
          one.put("success",false);
          one.put("code", "401");
          one.put("msg","id cannot be empty");
        }else{
          if(canManageMap.containsKey(dbconn)){
            canManage = canManageMap.get(dbconn);
          }else{
            canManage = ConnectionServiceImpl.canManage(dbconn);
            canManageMap.put(dbconn, canManage);
          }
          if(!canManage){
            one.put("success",false);
            one.put("code", "401");
            one.put("msg","No administrative privileges:"+dbconn);
          }else{
            // Input positions are stored so that per-entry results can be written back after the
            // grouped delete.
            if(!indexMap.containsKey(dbconn)){
              indexMap.put(dbconn, new ArrayList<>());
            }
            List<Integer> index = indexMap.get(dbconn);
            index.add(i);
          }
        }
      }
      Set<String> keys = indexMap.keySet();
      for(String dbconn : keys){
        List<Integer> indexes = indexMap.get(dbconn);
        // The editable and dbconn conditions mean locked groups, and ids stored under another
        // connection, are not removed, even though their entries still receive the statement's
        // outcome.
        String condition = " where " + databaseMeta.quoteField("editable") + " = " + databaseMeta.quoteSQLString("1")
                + " and " + databaseMeta.quoteField("dbconn") + " = " + databaseMeta.quoteSQLString(dbconn)
                + " and " + databaseMeta.quoteField("id") + " in (";
        String sql = "delete from " + databaseMeta.getQuotedSchemaTableCombination(null, TABLE_GROUP_NAME);
        for(int j = 0; j < indexes.size(); j++){
          int i = indexes.get(j);
          JSONObject one = input.optJSONObject(i);
          if(j > 0){
            condition += ",";
          }
          condition += databaseMeta.quoteSQLString(one.optString("id"));
        }
        condition += ")";
        sql += condition;
        JSONObject deleteResult = multitableDatasourceService.execSql(sql, connection);
        for(int j = 0; j < indexes.size(); j++){
          int i = indexes.get(j);
          JSONObject one = input.optJSONObject(i);
          // Every entry in the group shares the one statement's success and msg, which say nothing
          // about how many rows were removed.
          one.put("success",deleteResult.opt("success"));
          one.put("msg",deleteResult.opt("msg"));
        }
      }
      // 删除没有关联group用户信息的已有配置信息（保证数据完整性）
      try{
        // Runs after all group deletes whether or not any ran, and has no dbconn filter, so it
        // clears orphans from every connection; failures are only printed and do not change the
        // response.
        String noRelatedSql = "delete from " + databaseMeta.quoteField(TABLE_CONFIG_NAME) + " where " + databaseMeta.quoteField("group_id") + " not in (select "
                + databaseMeta.quoteField("id") + " from " + databaseMeta.quoteField(TABLE_GROUP_NAME) + ")";
        multitableDatasourceService.execSql(noRelatedSql, connection);
      }catch(Exception ignore){
        ignore.printStackTrace();
      }
      // 删除没有关联group用户信息的已授权信息（保证数据完整性）
      try{
        String noRelatedSql = "delete from " + databaseMeta.quoteField(TABLE_GRANTED_NAME) + " where " + databaseMeta.quoteField("group_id") + " not in (select "
                + databaseMeta.quoteField("id") + " from " + databaseMeta.quoteField(TABLE_GROUP_NAME) + ")";
        multitableDatasourceService.execSql(noRelatedSql, connection);
      }catch(Exception ignore){
        ignore.printStackTrace();
      }
      // The version is bumped for each connection that had at least one permitted entry, even if
      // its delete removed nothing.
      for(String dbconn : keys){
        updateAuthVersion(dbconn);
      }
      // The response data is the input array with the per-entry result fields added.
      return ResultUtil.success(input).toString();
    } catch (Exception e) {
      return ResultUtil.fail("500", e.getMessage()).toString();
    }
  }

  /**
   * Stores the current time in milliseconds as a JVM-wide system property per connection, for
   * example "datafor.auth.version.sales" for connection "sales". The value changes on each save or
   * batch delete for that connection, though two calls within the same millisecond store the same
   * value. It is static so it can be called without an instance.
   */
  public static String updateAuthVersion(String dbconn){
    String version = ""+System.currentTimeMillis();
    System.setProperty("datafor.auth.version."+dbconn,version);
    return version;
  }
}
