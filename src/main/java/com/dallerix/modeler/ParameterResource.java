/*
 * Keeps parameter definitions in the parameter_config table, reached through the config
 * connection. It serves index and edit pages, form endpoints to insert, update, delete and query
 * rows, and a data endpoint that builds a parameter's option list from a JSON detail or by running
 * its SQL. As a ParameterQuery it also answers lookups from other code: fetchDefault, fetchConfig
 * and fetchOne read the table inside runAsSystem. Names listed in ENV_PARAMETERS never touch the
 * table; fetchEnvParameter answers them from the current session. Table rows come back tagged
 * source "1" and session values tagged source "3".
 */
package com.dallerix.modeler;

import com.dallerix.modeler.datasource.utils.SessionUtils;
import com.dallerix.modeler.datasource.utils.SqlUtil;
import com.dallerix.modeler.datasource.wizard.service.impl.ConnectionServiceImpl;
import com.dallerix.modeler.datasource.wizard.service.impl.MultitableDatasourceService;

import java.io.File;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import mondrian.util.ParameterQuery;
import mondrian.util.ParserUtil;
import mondrian.web.dto.Parameter;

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
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.platform.engine.core.system.PentahoRequestContextHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.engine.security.SecurityHelper;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

@Path("/datafor-modeler/api/parameter")
public class ParameterResource implements ParameterQuery {
	
	/**
	 * fetchEnvParameter strips this many characters to pick the value, so "system.locale-country"
	 * becomes "locale-country".
	 */
	private static String ENV_PREFIX = "system.";
	/**
	 * Only these six exact names are answered from the session; any other name, even one with the
	 * prefix, is looked up in the table.
	 */
	private static final List<String> ENV_PARAMETERS = Arrays.asList(
			ENV_PREFIX + "username", 
			ENV_PREFIX + "roles", 
			ENV_PREFIX + "roles-array",
			ENV_PREFIX + "locale",
			ENV_PREFIX + "locale-country",
			ENV_PREFIX + "locale-language"
			);

	protected static final Log logger = LogFactory.getLog(ParameterResource.class);

	private static final String PLUGIN_DIR = PentahoSystem.getApplicationContext().getSolutionPath(
			"system/datafor-modeler/");

	private static final String TABLE_NAME = "parameter_config";

	/**
	 * The query methods select these columns in this order and map row[j] to COLUMNS[j], so the
	 * two must stay aligned.
	 */
	private static final String[] COLUMNS = new String[] { "id", "name", "dbconn", "schema", "detail",
			"type", "default", "datatype", "desc", "add_time", "update_time", "update_by" };

	@GET
	@Produces(MediaType.TEXT_HTML)
	@Path("/index")
	public String pageIndex(@Context HttpServletRequest req, @Context HttpServletResponse res) {
		String webName = PentahoRequestContextHolder.getRequestContext().getContextPath();
		String html = null;
		String path = PLUGIN_DIR + "/resources/ui/parameter_index.html";
		File file = new File(path);
		if (!file.exists()) {
			return html;
		}
		try {
			html = FileUtils.readFileToString(file, "utf-8");
			html = html.replace("__WEBAPP_NAME__", webName);
			html = html.replace("__LOAD_VARIABLE__", DataforCoreResources.getLoadTime());
		} catch (Exception e) {
			// A failure is logged and gives a null page; a missing template also gives null,
			// without logging.
			logger.error(e.getMessage(), e);
			html = null;
		}
		return html;
	}

	@GET
	@Produces(MediaType.TEXT_HTML)
	@Path("/edit")
	public String pageUpdate(@Context HttpServletRequest req, @Context HttpServletResponse res) {
		String webName = PentahoRequestContextHolder.getRequestContext().getContextPath();
		String html = null;
		String path = PLUGIN_DIR + "/resources/ui/parameter_edit.html";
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
	public String update(@FormParam("id") String id, @FormParam("name") String name,
			@FormParam("dbconn") String dbconn, @FormParam("schema") String schema,
			@FormParam("detail") String detail,@FormParam("type") String type,
			@FormParam("default") String defaults, @FormParam("datatype") String datatype,
			@FormParam("desc") String desc) throws JSONException {
		// A null or empty id means insert; otherwise the row with that id is updated. The
		// service's result JSON is returned, and any exception gives success false with the
		// exception message.
		JSONObject json = new JSONObject();
		boolean isInsert = false;
		try {
			String condition = " where 1=1 ";
			boolean hasCondition = false;
			IDatabaseConnection connection = ConnectionServiceImpl.fetchConfigConnection();
			MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
			DatabaseMeta databaseMeta = multitableDatasourceService.getDatabaseMeta(connection);

			if (id != null && !"".equals(id)) {
				// The field name is quoted with quoteField and the value with quoteSQLString, both
				// for the connection's dialect.
				condition += " and " + databaseMeta.quoteField("id") + "=" + databaseMeta.quoteSQLString(id);
				hasCondition = true;
			} else {
				isInsert = true;
			}
			// One timestamp is used for update_time and, on insert, for add_time, so a new row
			// starts with both equal.
			Timestamp curTime = new Timestamp(System.currentTimeMillis());
			RowMetaAndData table = new RowMetaAndData();
			table.addValue(new ValueMeta("name", ValueMetaInterface.TYPE_STRING), name);
			table.addValue(new ValueMeta("dbconn", ValueMetaInterface.TYPE_STRING), dbconn);
			table.addValue(new ValueMeta("schema", ValueMetaInterface.TYPE_STRING), schema);
			table.addValue(new ValueMeta("detail", ValueMetaInterface.TYPE_STRING), detail);
			table.addValue(new ValueMeta("type", ValueMetaInterface.TYPE_STRING), type);
			table.addValue(new ValueMeta("default", ValueMetaInterface.TYPE_STRING), defaults);
			table.addValue(new ValueMeta("datatype", ValueMetaInterface.TYPE_STRING), datatype);
			table.addValue(new ValueMeta("desc", ValueMetaInterface.TYPE_STRING), desc);
			table.addValue(new ValueMeta("update_time", ValueMetaInterface.TYPE_STRING), curTime);
	
			// update_by is written only when an Authentication is present; otherwise username
			// stays null, and an insert stores null in add_by.
			Authentication existingAuth = SecurityContextHolder.getContext().getAuthentication();
			String username = null;
			if (existingAuth != null) {
				username = existingAuth.getName();
				table.addValue(new ValueMeta("update_by", ValueMetaInterface.TYPE_STRING), username);
			}
	
			if (isInsert) {
				// On insert the id column takes the name, so posting name "region" with no id
				// creates a row whose id is "region".
				table.addValue(new ValueMeta("id", ValueMetaInterface.TYPE_STRING), name);
				table.addValue(new ValueMeta("add_by", ValueMetaInterface.TYPE_STRING), username);
				table.addValue(new ValueMeta("add_time", ValueMetaInterface.TYPE_STRING), curTime);
				json = multitableDatasourceService.insertRow(table, TABLE_NAME, connection);
			} else {
				table.addValue(new ValueMeta("id", ValueMetaInterface.TYPE_STRING), id);
				// The update matches the row on the "id" column.
				json = multitableDatasourceService.updateRow(table, "id", TABLE_NAME, connection);
			}
		} catch (Exception e) {
			e.printStackTrace();
			json.put("success", false);
			json.put("msg", e.getMessage());
			e.printStackTrace();
		}
		return json.toString();
	}

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/delete")
	public String delete(@FormParam("name") String name, @FormParam("id") String id) throws JSONException {
		// At least one of name or id is needed; when both are given, the row must match both. With
		// neither, nothing runs and an error is returned, so this endpoint cannot empty the table.
		JSONObject json = new JSONObject();
		String sql = "delete from ";
		try {
			String condition = " where 1=1 ";
			boolean hasCondition = false;
			IDatabaseConnection connection = ConnectionServiceImpl.fetchConfigConnection();
			MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
			DatabaseMeta databaseMeta = multitableDatasourceService.getDatabaseMeta(connection);
			sql += databaseMeta.getQuotedSchemaTableCombination(null, TABLE_NAME);

			if (name != null && !"".equals(name)) {
				condition += " and " + databaseMeta.quoteField("name") + "=" + databaseMeta.quoteSQLString(name) + "";
				hasCondition = true;
			}
			if (id != null && !"".equals(id)) {
				condition += " and " + databaseMeta.quoteField("id") + "=" + databaseMeta.quoteSQLString(id);
				hasCondition = true;
			}

			if (hasCondition) {
				sql += condition;
				json = multitableDatasourceService.execSql(sql, connection);
			} else {
				json.put("success", false);
				json.put("msg", "one condition at least");
			}
		} catch (Exception e) {
			e.printStackTrace();
			json.put("success", false);
			// The error message starts with the SQL that was attempted.
			json.put("msg", sql + ":" + e.getMessage());
		}
		return json.toString();
	}

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/query")
	public String query(@FormParam("name") String name, @FormParam("id") String id) throws JSONException {
		return innerQuery(name, id).toString();
	}
	
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/data")
	public String data(@FormParam("name") String name, @FormParam("id") String id
			, @FormParam("type") String type, @FormParam("dbconn") String dbconn, @FormParam("detail") String detail) throws JSONException {
		// With a blank detail, the config is the first row found by name or id. Otherwise the
		// posted type, detail and dbconn form a config used without any table lookup. Type "2"
		// means detail is SQL run on dbconn; any other type means detail is a JSON array literal.
		JSONObject result = new JSONObject();
		
		JSONObject piece;
		if(StringUtils.isEmpty(detail)) {
			JSONObject json = innerQuery(name, id);
			JSONArray data = json.optJSONArray("data");
			if(data != null && data.length() > 0) {
				piece = data.optJSONObject(0);
			}
			else {
				piece = null;
			}
		}
		else {
			piece = new JSONObject();
			piece.putOpt("type", type);
			piece.put("detail", detail);
			piece.putOpt("dbconn", dbconn);
		}
		JSONArray items = new JSONArray();
		if(piece != null) {
			result.put("config", piece);
			// The values are read back from piece, so a config loaded from the table overrides the
			// posted fields. optString with a null default gives null for keys that are absent.
			type = piece.optString("type", null); detail = piece.optString("detail", null); dbconn = piece.optString("dbconn", null);
			// A blank detail leaves items empty, and the call still reports success.
			if(StringUtils.isNotBlank(detail)) {
				if(!"2".equals(type)) {
					try {
						// For example, a detail of ["A","B"] gives two items.
						items = new JSONArray(detail);
					} catch (Exception e) {
						result.put("success", false);
						result.put("msg", e.getMessage());
						return result.toString();
					}
				}
				else {
					if(StringUtils.isEmpty(dbconn)) {
						result.put("success", false);
						result.put("msg", "type of sql must specify a connection");
						return result.toString();
					}
					
					try {
						// The schema comes from the config, or "" if it has none, and the option
						// list comes from the "data" array of the query result.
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
		// When no config row was found, the result is still success, with an empty data array and
		// no "config" key.
		result.put("success", true);
		result.put("msg", "");
		result.put("data", items);
		
		return result.toString();
	}

	/**
	 * Both filters are optional, so with neither given every row is returned. Rows are ordered by
	 * add_time, newest first.
	 */
	public JSONObject innerQuery(String name, String id) throws JSONException {
		JSONObject json = new JSONObject();
		try {
			String[] columns = COLUMNS;
			String condition = " where 1=1 ";
			IDatabaseConnection connection;
			try{
				connection = ConnectionServiceImpl.fetchConfigConnection();
			} catch(Exception e) {
				// In product mode the failure is rethrown to the outer catch, which reports
				// success false. Otherwise a missing config connection gives a successful empty
				// list.
				if(SessionUtils.isProduct()) {
					throw e;
				}
				// without a config connection outside product mode, answer with an empty list
				json.put("success", true);
				json.put("data", new JSONArray());
				return json;
			}
			MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
			DatabaseMeta databaseMeta = multitableDatasourceService.getDatabaseMeta(connection);

			if (id != null && !"".equals(id)) {
				condition += " and " + databaseMeta.quoteField("id") + "=" + databaseMeta.quoteSQLString(id);
			}
			if (name != null && !"".equals(name)) {
				condition += " and " + databaseMeta.quoteField("name") + "=" + databaseMeta.quoteSQLString(name) + "";
			}
			condition += " ORDER BY add_time desc";

			List<Object[]> rows = multitableDatasourceService.getSqlRows("select " + SqlUtil.concat(columns, databaseMeta)
					+ " from " + databaseMeta.getQuotedSchemaTableCombination(null, TABLE_NAME) + condition, connection,
					0);
			JSONArray data = new JSONArray();
			int columnSize = columns.length;
			for (Object[] row : rows) {
				JSONObject piece = new JSONObject();
				for (int j = 0; j < columnSize; j++) {
					// Null columns are left out, so a caller sees a missing key rather than a JSON
					// null.
					if (row[j] != null) {
						piece.put(columns[j], row[j]);
					}
				}
				piece.put("source", "1");
				data.put(piece);
			}
			json.put("success", true);
			json.put("msg", "");
			json.put("data", data);
		} catch (Exception e) {
			e.printStackTrace();
			json.put("success", false);
			json.put("msg", e.getMessage());
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * Works like the single-name query, but matches any name in the collection, has no ORDER BY
	 * and has no fallback when the config connection is missing. A null or empty collection adds
	 * no name filter and returns every row.
	 */
	public JSONObject innerQuery(Collection<String> names, String id) throws JSONException {
		JSONObject json = new JSONObject();
		try {
			String[] columns = COLUMNS;
			String condition = " where 1=1 ";
			IDatabaseConnection connection = ConnectionServiceImpl.fetchConfigConnection();
			MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
			DatabaseMeta databaseMeta = multitableDatasourceService.getDatabaseMeta(connection);

			if (id != null && !"".equals(id)) {
				condition += " and " + databaseMeta.quoteField("id") + "=" + databaseMeta.quoteSQLString(id);
			}
			if (names != null && names.size() > 0) {
				// SqlUtil.concatMatchSqls builds the matching clause for the names, and it is
				// appended directly after the quoted name field.
				condition += " and " + databaseMeta.quoteField("name") + SqlUtil.concatMatchSqls(names, databaseMeta) + "";
			}
			List<Object[]> rows = multitableDatasourceService.getSqlRows("select " + SqlUtil.concat(columns, databaseMeta)
					+ " from " + databaseMeta.getQuotedSchemaTableCombination(null, TABLE_NAME) + condition, connection,
					0);
			JSONArray data = new JSONArray();
			int columnSize = columns.length;
			for (Object[] row : rows) {
				JSONObject piece = new JSONObject();
				for (int j = 0; j < columnSize; j++) {
					if (row[j] != null) {
						piece.put(columns[j], row[j]);
					}
				}
				piece.put("source", "1");
				data.put(piece);
			}
			json.put("success", true);
			json.put("msg", "");
			json.put("data", data);
		} catch (Exception e) {
			e.printStackTrace();
			json.put("success", false);
			json.put("msg", e.getMessage());
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * Runs the lookup inside runAsSystem, so the current user's rights do not limit it. The result
	 * maps each name to its "default" value, or "" when the row has none. An error is logged and
	 * whatever was collected is returned. Environment names get no special handling here, and an
	 * empty collection returns the defaults of every row.
	 */
	public Map<String, String> fetchDefault(final Collection<String> names) {
		final Map<String, String> map = new HashMap<String, String>();
		try {
			SecurityHelper.getInstance().runAsSystem(new Callable<Void>() {
                public Void call() throws Exception {
                	JSONArray rows = innerQuery(names, null).optJSONArray("data");
                	if(rows != null) {
                		int size = rows.length();
                		for(int i = 0; i < size; i++) {
                			JSONObject piece = rows.optJSONObject(i);                			
                			map.put(piece.optString("name"), piece.optString("default"));
                		}
                	}
                	return null;
                };
            }); 
		} catch (Exception e) {
			logger.error(e);
		}
		
		return map;
	}

	/**
	 * Removes environment names from the given collection, so the caller must pass a modifiable
	 * collection and will see it changed afterwards.
	 */
	public Map<String, JSONObject> fetchConfig(final Collection<String> names) {
		final Map<String, JSONObject> map = new HashMap<String, JSONObject>();
		Set<String> envNames = new HashSet<>();
		for(String name : names) {
			if(ENV_PARAMETERS.contains(name)) {
				envNames.add(name);
				// Session values are read before runAsSystem switches identity, so system.username
				// still names the caller.
				map.put(name, fetchEnvParameter(name));
			}
		}
		names.removeAll(envNames);
		// This check matters because an empty collection would apply no name filter and return
		// every row.
		if(!names.isEmpty()) {
			try {
				SecurityHelper.getInstance().runAsSystem(new Callable<Void>() {
	                public Void call() throws Exception {
	                	JSONArray rows = innerQuery(names, null).optJSONArray("data");
	                	if(rows != null) {
	                		int size = rows.length();
	                		for(int i = 0; i < size; i++) {
	                			JSONObject piece = rows.optJSONObject(i);                			
	                			map.put(piece.optString("name"), piece);
	                		}
	                	}
	                	return null;
	                };
	            }); 
			} catch (Exception e) {
				logger.error(e);
			}
		}
		
		return map;
	}
	
	/**
	 * Session names are answered directly. Any other name takes the newest matching row, or null
	 * when there is no match or an error is logged.
	 */
	public Parameter fetchOne(final String name) {
		if(ENV_PARAMETERS.contains(name)) {
			return new Parameter(fetchEnvParameter(name));
		}
		
		// The one-element array lets the anonymous Callable set the result, since it cannot assign
		// a local variable.
		final Parameter[] parameter = new Parameter[]{null};
		try {
			SecurityHelper.getInstance().runAsSystem(new Callable<Void>() {
                public Void call() throws Exception {
                	JSONArray rows = innerQuery(name, null).optJSONArray("data");
                	if(rows != null && rows.length() > 0) {
            			JSONObject piece = rows.optJSONObject(0);                			
            			parameter[0] = new Parameter(piece);
                	}
                	return null;
                };
            }); 
		} catch (Exception e) {
			logger.error(e);
		}
		
		return parameter[0];
	}
	
	/**
	 * A name not in ENV_PARAMETERS gives an empty object. Otherwise the result has id and name set
	 * to that name, datatype "2", source "3", and the session value in "default". For the locale
	 * en-US, "locale" gives "en-US", "locale-language" gives "en" and "locale-country" gives "US".
	 */
	public static JSONObject fetchEnvParameter(String name) {
		JSONObject parameter = new JSONObject();
		if(ENV_PARAMETERS.contains(name)) {
			try {
				parameter.put("id", name);
				parameter.put("name", name);
				parameter.put("datatype", "2");
				parameter.put("source", "3");
				String value = "";
				String suffixName = name.substring(ENV_PREFIX.length());
				if(suffixName.equals("username")) {
					value = SessionUtils.fetchUsername();
				}
				else if(suffixName.equals("locale")) {
					value = SessionUtils.fetchLocale().toLanguageTag();
				}
				else if(suffixName.equals("locale-language")) {
					value = SessionUtils.fetchLocale().getLanguage();
				}
				else if(suffixName.equals("locale-country")) {
					value = SessionUtils.fetchLocale().getCountry();
				}
				else if(suffixName.equals("roles-array")) {
					// "roles-array" gives the roles as JSON array text, while "roles" joins them
					// into one string with ParserUtil.concat using ",".
					value = new JSONArray(SessionUtils.getPlatformRolesListFromSession()).toString();
				}
				else if(suffixName.equals("roles")) {
					value = ParserUtil.concat(SessionUtils.getPlatformRolesListFromSession(), ",", "", "");
				}
				parameter.put("default", value);
			} catch (Exception e) {
			}
			
		}
		
		return parameter;
	}
}
