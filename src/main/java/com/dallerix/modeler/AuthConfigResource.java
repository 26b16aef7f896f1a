/*
 * Exposes REST endpoints that manage per-user and per-role data permission rows in the auth_config
 * table of the configuration database, serve the two HTML pages for editing them, and copy
 * permissions between users and roles. Writes and the copy endpoint share the private innerUpdate,
 * innerDelete and innerQuery helpers, which build SQL text with the connection's DatabaseMeta
 * quoting. Every insert, update or delete that reaches the table, and every innerUpdate call that
 * gets past the defaults, bumps a JVM-wide version property keyed by connection name, which
 * fetchAuthVersion reads back. Copying also rewrites repository file ACLs and analysis schema ACLs
 * by cloning the source recipient's access entry onto the target.
 */
package com.dallerix.modeler;

import com.dallerix.modeler.auth.FileService;
import com.dallerix.modeler.auth.JdbcUserRoleDaoService;
import com.dallerix.modeler.auth.beans.AuthConfig;
import com.dallerix.modeler.datasource.api.AnalysisService;
import com.dallerix.modeler.datasource.utils.SessionUtils;
import com.dallerix.modeler.datasource.utils.SqlUtil;
import com.dallerix.modeler.datasource.wizard.service.impl.ConnectionServiceImpl;
import com.dallerix.modeler.datasource.wizard.service.impl.MultitableDatasourceService;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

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
import org.pentaho.di.core.row.value.ValueMetaTimestamp;
import org.pentaho.platform.api.repository2.unified.webservices.RepositoryFileAclAceDto;
import org.pentaho.platform.api.repository2.unified.webservices.RepositoryFileAclDto;
import org.pentaho.platform.api.repository2.unified.webservices.RepositoryFileTreeDto;
import org.pentaho.platform.engine.core.system.PentahoRequestContextHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.web.http.api.resources.RoleListWrapper;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

@Path("/datafor-modeler/api/auth")
public class AuthConfigResource {

	protected static final Log logger = LogFactory.getLog(AuthConfigResource.class);
	
	/**
	 * Resolved once, when the class is loaded, from the platform's solution path, so both page
	 * endpoints read their templates from the same plugin directory.
	 */
	private static final String PLUGIN_DIR = PentahoSystem.getApplicationContext()
			.getSolutionPath("system/datafor-modeler/");
	private static final String TABLE_NAME = "auth_config";
	/**
	 * The order matters: innerQuery selects these columns in this order and maps row[j] back to
	 * COLUMNS[j] when it builds each JSON object.
	 */
	private static final String[] COLUMNS = { "id", "name", "type", "dbconn", "schema", "tbname", "cols", "rows", "sql",
			"enable", "visible", "editable", "add_time", "add_by", "update_time", "update_by" };

	@GET
	@Produces("text/html")
	@Path("/index")
	public String pageIndex(@Context HttpServletRequest req, @Context HttpServletResponse res) {
		String webName = PentahoRequestContextHolder.getRequestContext().getContextPath();
		String html = null;
		String path = PLUGIN_DIR + "/resources/ui/auth_index.html";
		File file = new File(path);
		if (!file.exists()) {
			return html;
		}
		try {
			html = FileUtils.readFileToString(file, "utf-8");
			// Replaces both placeholders in the raw template with the web context path and the
			// load-time value, so the page can build its URLs and cache-busting suffixes.
			html = html.replace("__WEBAPP_NAME__", webName);
			html = html.replace("__LOAD_VARIABLE__", DataforCoreResources.getLoadTime());
		} catch (Exception e) {
			html = null;
		}
		return html;
	}

	@GET
	@Produces("text/html")
	@Path("/edit")
	public String pageUpdate(@Context HttpServletRequest req, @Context HttpServletResponse res) {
		String webName = PentahoRequestContextHolder.getRequestContext().getContextPath();
		String html = null;
		String path = PLUGIN_DIR + "/resources/ui/auth_edit.html";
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
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/updateBatch")
	public String updateBatch(List<AuthConfig> list) throws JSONException {
		JSONArray result = new JSONArray();
		int size = (list == null) ? 0 : list.size();
		for (int i = 0; i < size; i++) {
			AuthConfig auth = list.get(i);
			JSONObject json = innerUpdate(auth.getId(), auth.getName(), auth.getType(), auth.getDbconn(),
					auth.getSchema(), auth.getTbname(), auth.getCols(), auth.getRows(), auth.getSql(), auth.getEnable(),
					auth.getVisible(), auth.getEditable());
			result.put(json);
		}
		return result.toString();
	}

	@POST
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/update")
	public String update(@FormParam("id") String id, @FormParam("name") String name,
			@FormParam("type") @DefaultValue("2") String type, @FormParam("dbconn") String dbconn,
			@FormParam("schema") String schema, @FormParam("tbname") String tbname, @FormParam("cols") String cols,
			@FormParam("rows") String rows, @FormParam("sql") String sql,
			@FormParam("enable") @DefaultValue("1") String enable,
			@FormParam("visible") @DefaultValue("2") String visible,
			@FormParam("editable") @DefaultValue("1") String editable) throws JSONException {
		// The @DefaultValue annotations cover absent form fields, and innerUpdate also fills in
		// the same defaults when a field is sent empty.
		JSONObject json = innerUpdate(id, name, type, dbconn, schema, tbname, cols, rows, sql, enable, visible,
				editable);
		return json.toString();
	}

	/**
	 * Inserts a new row when id is null or empty and otherwise updates the row with that id,
	 * returning a JSON object with success, msg and the row id. The stored name is lowercased, so
	 * "Alice" and "alice" address the same permission owner.
	 */
	public JSONObject innerUpdate(String id, String name, String type, String dbconn, String schema, String tbname,
			String cols, String rows, String sql, String enable, String visible, String editable) throws JSONException {
		if (enable == null || "".equals(enable)) {
			enable = "1";
		}
		if (visible == null || "".equals(visible)) {
			visible = "2";
		}
		if (editable == null || "".equals(editable)) {
			editable = "1";
		}
		// This runs before the name check, so the version for dbconn is bumped even when the call
		// returns the "name cannot be null" error.
		updateAuthVersion(dbconn);
		JSONObject json = new JSONObject();
		if (name == null) {
			json.put("success", false);
			json.put("msg", "name cannot be null");
			return json;
		}

		boolean isInsert = false;

		try {
			String condition = " where 1=1 ";
			boolean hasCondition = false;

			IDatabaseConnection connection = ConnectionServiceImpl.fetchConfigConnection();

			// 获取数据库元信息
			MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
			// The DatabaseMeta supplies the dialect-specific quoting for field names and string
			// literals used in the generated SQL.
			DatabaseMeta databaseMeta = multitableDatasourceService.getDatabaseMeta(connection);

			if (id != null && !"".equals(id)) {
				condition += " and " + databaseMeta.quoteField("id") + "=" + databaseMeta.quoteSQLString(id);
				hasCondition = true;
			} else {
				isInsert = true;
			}

			// One timestamp is shared by update_time and, for inserts, add_time, so a new row has
			// both set to the same instant.
			Timestamp curTime = new Timestamp(System.currentTimeMillis());
			RowMetaAndData table = new RowMetaAndData();
			table.addValue(new ValueMeta("name", ValueMeta.TYPE_STRING), name.toLowerCase());
			table.addValue(new ValueMeta("type", ValueMeta.TYPE_STRING), type);
			table.addValue(new ValueMeta("dbconn", ValueMeta.TYPE_STRING), dbconn);
			table.addValue(new ValueMeta("schema", ValueMeta.TYPE_STRING), schema);
			table.addValue(new ValueMeta("tbname", ValueMeta.TYPE_STRING), tbname);
			table.addValue(new ValueMeta("cols", ValueMeta.TYPE_STRING), cols);
			table.addValue(new ValueMeta("rows", ValueMeta.TYPE_STRING), rows);
			table.addValue(new ValueMeta("sql", ValueMeta.TYPE_STRING), sql);
			table.addValue(new ValueMeta("enable", ValueMeta.TYPE_STRING), enable);
			table.addValue(new ValueMeta("visible", ValueMeta.TYPE_STRING), visible);
			table.addValue(new ValueMeta("editable", ValueMeta.TYPE_STRING), editable);
			table.addValue(new ValueMetaTimestamp("update_time"), curTime);

			// 操作用户
			Authentication existingAuth = SecurityContextHolder.getContext().getAuthentication();
			String username = null;
			// Without an authenticated user no update_by column is added, so an update leaves that
			// column untouched and an insert writes null for add_by.
			if (existingAuth != null) {
				username = existingAuth.getName();
				table.addValue(new ValueMeta("update_by", ValueMeta.TYPE_STRING), username);//存储用户名
			}
			
			if (isInsert) {
				// A random UUID with its four hyphens removed gives a 32-character hex id.
				id = UUID.randomUUID().toString().replaceAll("-", "");
				table.addValue(new ValueMeta("id", ValueMeta.TYPE_STRING), id);
				table.addValue(new ValueMeta("add_by", ValueMeta.TYPE_STRING), username);//存储用户名
				table.addValue(new ValueMetaTimestamp("add_time"), curTime);
				json = multitableDatasourceService.insertRow(table, TABLE_NAME, connection);
			} else if ("1".equals(editable)) {
				table.addValue(new ValueMeta("id", ValueMeta.TYPE_STRING), id);
				json = multitableDatasourceService.updateRow(table, "id", TABLE_NAME, connection);
			} else {
				json.put("success", false);
				json.put("msg", "you can not editable");
			}
			// The id is echoed back for all three branches, so a caller creating a row learns its
			// generated key.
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
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/delete")
	public String delete(@FormParam("id") String id, @FormParam("name") String name, @FormParam("type") String type,
			@FormParam("dbconn") String dbconn, @FormParam("schema") String schema, @FormParam("tbname") String tbname,
			@FormParam("enable") String enable, @FormParam("visible") String visible) throws JSONException {
		JSONObject json = new JSONObject();

		if (dbconn == null || "".equals(dbconn)) {
			json.put("success", false);
			json.put("msg", "dbconn cannot be empty");
			return json.toString();
		}
		return innerDelete(id, name, type, dbconn, schema, tbname, enable, visible).toString();
	}

	/**
	 * Builds a delete that always restricts to rows whose editable column is "1" and ANDs in every
	 * non-empty filter. For example, name "Bob" and type "0" give where "editable" = '1' and
	 * "name"='bob' and "type"='0'.
	 */
	public JSONObject innerDelete(String id, String name, String type, String dbconn, String schema, String tbname,
			String enable, String visible) throws JSONException {
		JSONObject json = new JSONObject();
		String sql = "delete from ";

		try {
			boolean hasCondition = false;

			// 配置库连接
			IDatabaseConnection connection = ConnectionServiceImpl.fetchConfigConnection();

			// 获取数据库元信息
			MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
			DatabaseMeta databaseMeta = multitableDatasourceService.getDatabaseMeta(connection);

			// 只删除可编辑的记录
			String condition = " where " + databaseMeta.quoteField("editable") + " = "
					+ databaseMeta.quoteSQLString("1");
			sql += databaseMeta.getQuotedSchemaTableCombination(null, TABLE_NAME);

			if (id != null && !"".equals(id)) {
				condition += " and " + databaseMeta.quoteField("id") + "=" + databaseMeta.quoteSQLString(id);
				hasCondition = true;
			}
			if (name != null && !"".equals(name)) {
				condition += " and " + databaseMeta.quoteField("name") + "=" + databaseMeta.quoteSQLString(name.toLowerCase());
				hasCondition = true;
			}
			if (type != null && !"".equals(type)) {
				condition += " and " + databaseMeta.quoteField("type") + "=" + databaseMeta.quoteSQLString(type);
				hasCondition = true;
			}
			if (dbconn != null && !"".equals(dbconn)) {
				condition += " and " + databaseMeta.quoteField("dbconn") + "=" + databaseMeta.quoteSQLString(dbconn);
				hasCondition = true;
			}
			if (schema != null && !"".equals(schema)) {
				condition += " and " + databaseMeta.quoteField("schema") + "=" + databaseMeta.quoteSQLString(schema);
				hasCondition = true;
			}
			if (tbname != null && !"".equals(tbname)) {
				condition += " and " + databaseMeta.quoteField("tbname") + "=" + databaseMeta.quoteSQLString(tbname);
				hasCondition = true;
			}
			if (enable != null && !"".equals(enable)) {
				condition += " and " + databaseMeta.quoteField("enable") + "=" + databaseMeta.quoteSQLString(enable);
				hasCondition = true;
			}
			if (visible != null && !"".equals(visible)) {
				condition += " and " + databaseMeta.quoteField("visible") + "=" + databaseMeta.quoteSQLString(visible);
				hasCondition = true;
			}
			// The editable restriction alone does not count: at least one caller-supplied filter
			// is required, so an empty request cannot delete every editable row. The version bump
			// happens only when a delete is actually run.
			if (hasCondition) {
				updateAuthVersion(dbconn);
				sql += condition;
				json = multitableDatasourceService.execSql(sql, connection);
			} else {
				json.put("success", false);
				json.put("msg", "one condition at least");
			}
		} catch (Exception e) {
			e.printStackTrace();
			json.put("success", false);
			// The failure message includes the SQL built so far, which shows how far condition
			// building got.
			json.put("msg", sql + ":" + e.getMessage());
		}
		return json;
	}

	@POST
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/query")
	public String query(@FormParam("id") String id, @FormParam("name") String name, @FormParam("type") String type,
			@FormParam("dbconn") String dbconn, @FormParam("schema") String schema, @FormParam("tbname") String tbname,
			@FormParam("enable") String enable, @FormParam("visible") String visible,
			@FormParam("editable") String editable,
			@FormParam("needrole") String needrole 
			) throws JSONException {
		return innerQuery(id,  name,  type,  dbconn,  schema,  tbname,
				 enable,  visible,   editable, needrole).toString();
	}
	
	/**
	 * Returns success, msg and a data array holding one JSON object per matching row; null columns
	 * are left out of each object rather than written as JSON null.
	 */
	public JSONObject innerQuery(String id, String name, String type, String dbconn, String schema, String tbname,
			String enable, String visible, String editable,
			String needrole 
			) throws JSONException {
		// 封装返回对象
		JSONObject json = new JSONObject();

		try {
			// 所有的字段
			String[] columns = COLUMNS;
			StringBuilder condition = new StringBuilder(" where 1=1 ");

			// 配置库连接
			IDatabaseConnection connection = ConnectionServiceImpl.fetchConfigConnection();

			// 获取数据库元信息
			MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
			DatabaseMeta databaseMeta = multitableDatasourceService.getDatabaseMeta(connection);

			if (id != null && !"".equals(id)) {
				condition.append(" and " + databaseMeta.quoteField("id") + "=" + databaseMeta.quoteSQLString(id));
			}
			
			//查看用户及其所属的所有角色列表
			if ("1".equals(needrole) && StringUtils.isNotEmpty(name) && "0".equals(type)) {
				List<String> roles = SessionUtils.getPlatformRolesListFromSession(name, true);
				
				condition.append(" and (" ).append("(")
				.append(databaseMeta.quoteField("name"))
				.append("=").append(databaseMeta.quoteSQLString(name.toLowerCase()));
				condition.append(" and ").append(databaseMeta.quoteField("type"))
				.append("=").append(databaseMeta.quoteSQLString(type)).append(")");
				
				// With no roles only the user's own rows match, and the closing parenthesis is
				// still appended so the grouped condition stays balanced.
				if(roles.size()>0){
					condition.append(" or (")
					.append(databaseMeta.quoteField("name"))
					.append(SqlUtil.concatMatchSqls(roles, databaseMeta))
					.append(" and ").append(databaseMeta.quoteField("type"))
					.append("=").append(databaseMeta.quoteSQLString("1")).append(")");
				}

				condition.append(")");
			} else {
				if (name != null && !"".equals(name)) {
					condition.append(" and " + databaseMeta.quoteField("name") + "="
							+ databaseMeta.quoteSQLString(name.toLowerCase()));
				}
				if (type != null && !"".equals(type)) {
					condition.append(
							" and " + databaseMeta.quoteField("type") + "=" + databaseMeta.quoteSQLString(type));
				}
			}

			if (dbconn != null && !"".equals(dbconn)) {
				condition.append(
						" and " + databaseMeta.quoteField("dbconn") + "=" + databaseMeta.quoteSQLString(dbconn));
			}
			if (schema != null && !"".equals(schema)) {
				condition.append(
						" and " + databaseMeta.quoteField("schema") + "=" + databaseMeta.quoteSQLString(schema));
			}
			if (tbname != null && !"".equals(tbname)) {
				condition.append(
						" and " + databaseMeta.quoteField("tbname") + "=" + databaseMeta.quoteSQLString(tbname));
			}
			if (enable != null && !"".equals(enable)) {
				condition.append(
						" and " + databaseMeta.quoteField("enable") + "=" + databaseMeta.quoteSQLString(enable));
			}
			if (editable != null && !"".equals(editable)) {
				condition.append(
						" and " + databaseMeta.quoteField("editable") + "=" + databaseMeta.quoteSQLString(editable));
			}

			// The last argument 0 is passed through to getSqlRows unchanged.
			List<Object[]> rows = multitableDatasourceService.getSqlRows("select " + SqlUtil.concat(columns, databaseMeta) + " from "
					+ databaseMeta.getQuotedSchemaTableCombination(null, TABLE_NAME) + condition.toString(),
					connection, 0);

			JSONArray data = new JSONArray();

			int columnSize = columns.length;
			for (Object[] row : rows) {
				JSONObject piece = new JSONObject();
				for (int j = 0; j < columnSize; j++) {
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
			e.printStackTrace();
			json.put("success", false);
			json.put("msg", e.getMessage());
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * 复制权限：按类型复制角色、文件ACL、mondrian schema ACL 或数据权限。
	 *
	 * @param authCopyBeans
	 * @return
	 * @throws JSONException
	 */
	@POST
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/copy")
	public String authCopy(List<AuthCopyBean> authCopyBeans) throws JSONException {
		JSONObject json = new JSONObject();
		int size = (authCopyBeans == null) ? 0 : authCopyBeans.size();
		JSONArray data = new JSONArray();

		FileService fileService = new FileService();
		JdbcUserRoleDaoService userRoleDaoService = new JdbcUserRoleDaoService();
		for (int i = 0; i < size; i++) {
			JSONObject piece = new JSONObject();
			data.put(piece);

			AuthCopyBean authCopyBean = authCopyBeans.get(i);
			// The comparison is on type and name together, so copying a user onto a role with the
			// same name is still processed.
			if (authCopyBean.isSamefromTo()) {
				//相同的就不要了，避免错误
				piece.put("success", true);
				piece.put("msg", "warning:source and target is same!" );
			} else if (authCopyBean.isTypeOfRole()) {
				// Role copying only targets users: a role source grants that single role, and a
				// user source grants all roles the user currently has.
				if (authCopyBean.isUsertotypeOfUser()) {
					try {
						// 用户类型处理
						List<String> roleNames;
						if (authCopyBean.isUserfromtypeOfRole()) {
							//来源是角色，直接分配该角色
							roleNames = new ArrayList<String>();
							roleNames.add(authCopyBean.getUserfrom());
						} else {
							//来源是用户，查询该用户的角色
							RoleListWrapper roleListWrapper = userRoleDaoService
									.getRolesForUser(authCopyBean.getUserfrom());

							roleNames = roleListWrapper.getRoles();
						}
						// 角色设置
						userRoleDaoService.assignRolesToUser(authCopyBean.getUserto(), roleNames);

						piece.put("success", true);
						piece.put("msg", authCopyBean.getUserfrom() + "'s Role:" + roleNames + " has been assined to "
								+ authCopyBean.getUserto());
					} catch (Exception e) {
						piece.put("success", false);
						piece.put("msg", e.getMessage());
					}
				} else {
					piece.put("success", false);
					piece.put("msg", "role cannot be assigned to role");
				}
			} else if (authCopyBean.isTypeOfDataAuth()) {
				if (StringUtils.isEmpty(authCopyBean.getUserfrom()) || StringUtils.isEmpty(authCopyBean.getUserto())) {
					piece.put("success", false);
					piece.put("msg", " userto and userfrom cannot be empty");
				} else {
					boolean isAllTrue = true;
					// isEmpty is true unless empty is exactly "0", so a missing flag clears the
					// target's editable rows before the copy.
					if (authCopyBean.isEmpty()) {//清空
						isAllTrue = innerDelete(null, authCopyBean.getUserto(), authCopyBean.getUsertotype(), null, null, null, null,
								null).optBoolean("success");
					}
					
					// Reads the source's data permissions with editable "1" and needrole "0", so
					// only the source's own editable rows are copied and rows inherited through
					// roles are not.
					JSONObject dataauthfrom = innerQuery(null, authCopyBean.getUserfrom(),
							authCopyBean.getUserfromtype(), null, null, null, null, null, "1","0");

					JSONArray config = dataauthfrom.optJSONArray("data");
					int configSize = config == null ? 0 : config.length();

					for (int j = 0; j < configSize; j++) {
						JSONObject curconf = config.optJSONObject(j);
						// Each copied row goes through innerUpdate with a null id, so it becomes a
						// new row with a fresh id owned by the target; one failed insert turns
						// isAllTrue false without stopping the loop.
						isAllTrue &= innerUpdate(null, authCopyBean.getUserto(), authCopyBean.getUsertotype(),
								curconf.optString("dbconn"), curconf.optString("schema"), curconf.optString("tbname"),
								curconf.optString("cols"), curconf.optString("rows"), curconf.optString("sql"),
								curconf.optString("enable"), curconf.optString("visible"), curconf.optString("editable"))
								.optBoolean("success");
					}
					piece.put("success", isAllTrue);
					piece.put("msg", isAllTrue ? "success" + (authCopyBean.isEmpty() ? " with empty" : "") : "failed");
				}
			} else if (authCopyBean.isTypeOfNormalFile()) {
				// Fetches the whole repository tree from the root with the request's filter, then
				// walks it recursively through updateAclLoop.
				RepositoryFileTreeDto fileDto = fileService.doGetTree("/", null, authCopyBean.getFilter(), true, true,
						false);

				fileDto.getChildren();
				
				JSONArray fileResult = new JSONArray();
				piece.put("files", fileResult);
				updateAclLoop(authCopyBean, fileDto, fileResult );

				piece.put("success", true);
				piece.put("msg", "success" );
			} else if (authCopyBean.isTypeOfSchema()) {
				// Fetches only the direct children of /etc/mondrian, one entry per analysis
				// schema, and updates each schema's ACL through the analysis service instead of
				// the file service.
				RepositoryFileTreeDto fileDto = fileService.doGetTree(":etc:mondrian", 1, authCopyBean.getFilter(), true,
						true, false);

				List<RepositoryFileTreeDto> files = fileDto == null ? null : fileDto.getChildren();

				JSONArray fileResult = new JSONArray();
				
				boolean isAllTrue = true;

				piece.put("files", fileResult);
				if (files == null) {
					piece.put("success", false);
					piece.put("msg", "cannot find schema root path");
				} else {
					for (RepositoryFileTreeDto file : files) {
						JSONObject filePiece = new JSONObject();

						List<RepositoryFileAclAceDto> aces = file.getFile().getRepositoryFileAclDto().getAces();
						int aceSize = (aces == null) ? 0 : aces.size();
						RepositoryFileAclAceDto aceDtoOld = null;
						RepositoryFileAclAceDto aceDtoNew = null;

						// Scans every access entry: a match on the source recipient builds a new
						// entry for the target with the same permissions, modifiable flag and
						// tenant path, and a match on the target recipient is kept so it can be
						// overwritten instead of duplicated.
						for (int k = 0; k < aceSize; k++) {
							RepositoryFileAclAceDto aceDto = aces.get(k);
							if (authCopyBean.matchfrom(aceDto)) {
								aceDtoNew = new RepositoryFileAclAceDto();
								aceDtoNew.setRecipientType(Integer.parseInt(authCopyBean.getUsertotype()));
								aceDtoNew.setRecipient(authCopyBean.getUserto());
								aceDtoNew.setModifiable(aceDto.isModifiable());
								aceDtoNew.setPermissions(aceDto.getPermissions());
								aceDtoNew.setTenantPath(aceDto.getTenantPath());

								filePiece.put("path", file.getFile().getPath());
								filePiece.put("ace", aceDtoNew.toString());
								
								fileResult.put(filePiece);
							} else if (authCopyBean.matchto(aceDto)) {
								aceDtoOld = aceDto;
							}
						}

						// Files without a source entry are skipped and produce no file result.
						if (aceDtoNew != null) {
							boolean isSame = false;
							if (aceDtoOld == null) {
								aces.add(aceDtoNew);
							} else {
								// When the target already has identical permissions and modifiable
								// flag, nothing is written and the file is reported as unchanged.
								if (aceDtoNew.getPermissions().equals(aceDtoOld.getPermissions())
										&& aceDtoNew.isModifiable() == aceDtoOld.isModifiable()) {
									isSame = true;
								} else {
									aceDtoOld.setPermissions(aceDtoNew.getPermissions());
									aceDtoOld.setModifiable(aceDtoNew.isModifiable());
								}
								
							}
							if(isSame) {
								filePiece.put("success", true);
								filePiece.put("msg", "it is same" );

								continue;
							}
							RepositoryFileAclDto acl = file.getFile().getRepositoryFileAclDto();
							acl.setAces(aces);

							// The catalog name is the path without its "/etc/mondrian/" prefix,
							// for example "/etc/mondrian/Sales" becomes "Sales".
							String catalog = file.getFile().getPath().replaceFirst("/etc/mondrian/", "");
							//这里需要对业务规则进行更新
							try {
								AnalysisService analysisService = new AnalysisService();
								analysisService.setAnalysisDatasourceAcl(catalog, acl);
								filePiece.put("success", true);
								filePiece.put("msg", "update success");
							} catch (Exception e) {
								filePiece.put("success", false);
								filePiece.put("msg", e.getMessage());
								isAllTrue=false;
							}
						}
					}
					piece.put("success", isAllTrue);
					piece.put("msg", isAllTrue?"success":"check detail errors");
				}
			} else {
				piece.put("success", false);
				piece.put("msg", "unsupported type of " + authCopyBean.getType());
			}
		}

		json.put("success", true);
		json.put("msg", "success");
		json.put("data", data);

		return json.toString();
	}

	/**
	 * Walks the tree depth-first and applies updateAcl to each node, adding a result only for
	 * nodes where a source entry was found, since only those get a "path" key. Returning on
	 * /etc/mondrian skips that folder and its whole subtree, which the schema copy type handles.
	 */
	private void updateAclLoop(AuthCopyBean authCopyBean, RepositoryFileTreeDto file, JSONArray result) {
		// 跳过 mondrian 目录
		if(file.getFile().getPath().equals("/etc/mondrian")) {
			return ;
		}
		JSONObject jo = this.updateAcl(authCopyBean, file);
		if (StringUtils.isNotBlank(jo.optString("path"))) {//*使用的是"path" as key
			result.put(jo);
		}
		List<RepositoryFileTreeDto> children = file.getChildren();
		if (children != null && children.size() > 0) {
			for (RepositoryFileTreeDto f : children) {
				updateAclLoop(authCopyBean, f, result);
			}
		}
	}

	/**
	 * Applies the same clone-or-overwrite rule as the schema branch to a single repository file
	 * and saves the ACL through FileService. Returns an empty object when the file has no entry
	 * for the source recipient.
	 */
	private JSONObject updateAcl(AuthCopyBean authCopyBean, RepositoryFileTreeDto file) {
		JSONObject filePiece = new JSONObject();
		try {

			List<RepositoryFileAclAceDto> aces = file.getFile().getRepositoryFileAclDto().getAces();
			int aceSize = (aces == null) ? 0 : aces.size();
			RepositoryFileAclAceDto aceDtoOld = null;
			RepositoryFileAclAceDto aceDtoNew = null;

			for (int k = 0; k < aceSize; k++) {
				RepositoryFileAclAceDto aceDto = aces.get(k);
				if (authCopyBean.matchfrom(aceDto)) {
					aceDtoNew = new RepositoryFileAclAceDto();
					// The recipient type is parsed from usertotype, so a non-numeric value throws
					// NumberFormatException, which the JSONException handler below does not catch.
					aceDtoNew.setRecipientType(Integer.parseInt(authCopyBean.getUsertotype()));
					aceDtoNew.setRecipient(authCopyBean.getUserto());
					aceDtoNew.setModifiable(aceDto.isModifiable());
					aceDtoNew.setPermissions(aceDto.getPermissions());
					aceDtoNew.setTenantPath(aceDto.getTenantPath());

					filePiece.put("path", file.getFile().getPath());
					filePiece.put("ace", aceDtoNew.toString());
				} else if (authCopyBean.matchto(aceDto)) {
					aceDtoOld = aceDto;
				}
			}

			if (aceDtoNew != null) {
				boolean isSame = false;
				if (aceDtoOld == null) {
					aces.add(aceDtoNew);
				} else {
					if (aceDtoNew.getPermissions().equals(aceDtoOld.getPermissions())
							&& aceDtoNew.isModifiable() == aceDtoOld.isModifiable()) {
						isSame = true;
					} else {
						aceDtoOld.setPermissions(aceDtoNew.getPermissions());
						aceDtoOld.setModifiable(aceDtoNew.isModifiable());
					}
					
				}
				if(isSame) {
					filePiece.put("success", true);
					filePiece.put("msg", "it is same" );
				} else {
					RepositoryFileAclDto acl = file.getFile().getRepositoryFileAclDto();
					acl.setAces(aces);
	
					try {
						FileService fileService = new FileService();
						 fileService.setFileAcls(file.getFile(), acl);
						 filePiece.put("success", true);
						 filePiece.put("msg",  "update success" );
						 
					} catch (Exception e) {
						filePiece.put("success", false);
						filePiece.put("msg", e.getMessage());
					}
				}
			}
		} catch (JSONException e) {
			//ignore it
		}
		return  filePiece;
	}
	
	// 以制表符拼接角色
	public String concatRoles(List<String> roles) {
		StringBuilder s = new StringBuilder();
		for (String r : roles) {
			s.append(r);
			s.append("\t");
		}
		return s.toString();
	}
	
	/**
	 * Request body for the copy endpoint. type picks the copy kind ("0" roles, "1" repository
	 * files, "2" analysis schemas, "3" data permissions), and the from/to type fields use "1" for
	 * a role and any other value for a user.
	 */
	private static class AuthCopyBean {
		private String type;
		private String userto;
		private String usertotype;
		private String userfrom;
		private String userfromtype;
		private String empty;
		private String filter;
		
		public AuthCopyBean() {
		}

		/**
		 * True for null or any value other than "0", so clearing is the default.
		 */
		public boolean isEmpty() {
			return !"0".equals(empty);
		}

		/**
		 * Anything other than "1", null included, counts as a user.
		 */
		public boolean isUsertotypeOfUser() {
			return !"1".equals(usertotype);
		}

		public boolean isUserfromtypeOfUser() {
			return !"1".equals(userfromtype);
		}
		
		public boolean isUsertotypeOfRole() {
			return "1".equals(usertotype);
		}

		public boolean isUserfromtypeOfRole() {
			return "1".equals(userfromtype);
		}

		public boolean isTypeOfRole() {
 		return	"0".equals(type);
		}

		public boolean isTypeOfNormalFile() {
 		return	"1".equals(type);
		}
		
		public boolean isTypeOfSchema() {
 		return	"2".equals(type);
		}
		
		public boolean isTypeOfDataAuth() {
 		return	"3".equals(type);
		}
		
		public boolean isSamefromTo() {
			// Joins type and name with "_" on both sides, so type "0" and name "alice" give
			// "0_alice"; null parts become the text "null".
			if((userfromtype+"_"+userfrom).equals(usertotype+"_"+userto)) {
				return true;
			}
			return false;
		}

		/**
		 * Compares userfromtype as text with the entry's numeric recipient type, so "0" matches 0,
		 * while "00" or " 0" do not.
		 */
		public boolean matchfrom(RepositoryFileAclAceDto dto) {
			if (dto == null) {
				return false;
			}
			if (userfromtype == null || userfrom == null) {
				return false;
			}
			return userfromtype.equals("" + dto.getRecipientType()) && userfrom.equals(dto.getRecipient());
		}

		public boolean matchto(RepositoryFileAclAceDto dto) {
			if (dto == null) {
				return false;
			}
			if (usertotype == null || userto == null) {
				return false;
			}
			return usertotype.equals("" + dto.getRecipientType()) && userto.equals(dto.getRecipient());
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getUserto() {
			return userto;
		}

		public void setUserto(String userto) {
			this.userto = userto;
		}

		public String getUserfrom() {
			return userfrom;
		}

		public void setUserfrom(String userfrom) {
			this.userfrom = userfrom;
		}

		public String getUsertotype() {
			return usertotype;
		}

		public void setUsertotype(String usertotype) {
			this.usertotype = usertotype;
		}

		public String getUserfromtype() {
			return userfromtype;
		}

		public void setUserfromtype(String userfromtype) {
			this.userfromtype = userfromtype;
		}

		public String getEmpty() {
			return empty;
		}

		public void setEmpty(String empty) {
			this.empty = empty;
		}

		public String getFilter() {
			return filter;
		}

		public void setFilter(String filter) {
			this.filter = filter;
		}
	}
	/**
	 * Records the current millisecond time as the permission version for one connection in a JVM
	 * system property, so every caller in the same JVM sees the latest change; a null dbconn uses
	 * the key suffix "null".
	 */
	public static String updateAuthVersion(String dbconn){
		String version = ""+System.currentTimeMillis();
		System.setProperty("datafor.auth.version."+dbconn, version);
		return version;
	}
	/**
	 * Returns null until updateAuthVersion has been called for that connection in this JVM.
	 */
	public static String fetchAuthVersion(String dbconn){
		return System.getProperty("datafor.auth.version."+dbconn);
	}
}
