/*
 * Rewrites a Mondrian schema for the current session user before Mondrian loads it, using rows of
 * the auth_config table in the configuration database. processSchema first fills filter
 * placeholders in SQL text through effectAuthSql, fetchRows and fetchTablesCondition, or sets them
 * all to 1=1 when a role is whitelisted. For version 4 schemas where useAuth is not false, it then
 * reads the auth rows for the user and roles on this data source and converts the XML to JSON.
 * effectCondition picks hidden tables with handleManyRoleIgnoreTables, and effectTables prunes
 * tables, links, dimensions, attributes and measures and appends row filters. Conditions are
 * grouped by the role key from getRole: ANDed within a role and ORed across roles.
 */
package com.dallerix.modeler.mondrian;

import com.dallerix.modeler.datasource.utils.SessionUtils;
import com.dallerix.modeler.datasource.utils.SqlUtil;
import com.dallerix.modeler.datasource.wizard.service.ConnectionServiceException;
import com.dallerix.modeler.datasource.wizard.service.DatasourceServiceException;
import com.dallerix.modeler.datasource.wizard.service.impl.ConnectionServiceImpl;
import com.dallerix.modeler.datasource.wizard.service.impl.MultitableDatasourceService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import mondrian.olap.Util;
import mondrian.rolap.RolapConnectionProperties;
import mondrian.spi.DynamicSchemaProcessor;
import mondrian.util.ParserUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pentaho.database.model.IDatabaseConnection;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;

/**
 * 增强mondrian权限控制模块
 * 方法说明： 1.可以针对一组用户角色分配权限 String key = ("USER_"或"ROLE_")+name+"_"+editable;
 * 2.隐藏表,第一步隐藏的实体表,第二步隐藏维度，度量值 3.行过滤是直接走sql;
 */
public class SecurityDynamicSchemaProcessor implements DynamicSchemaProcessor {
    /**
     * Select-list order for every auth_config query. AuthBean(Object[]) reads cells by these
     * positions (0 id through 11 editable), and effectCondition reads row[4] as schema and row[5]
     * as table name, so the order here must stay in step with both.
     */
    private static String[] columns = new String[]{"id", "name", "type", "dbconn", "schema", "tbname", "cols", "rows", "sql", "enable", "visible", "editable"};
    /**
     * Name of the permission table in the configuration connection. hasAuthTable checks that it
     * exists, and both queries select from it with a null schema.
     */
    private static final String TABLE = "auth_config";

    /**
     * Keys of each object in the JSON array stored in the cols column: i is the member include
     * flag, v the column visibility, m the member list, t the value type and f the field name.
     * handleMembersSql and the column handling in handleTableCols read them.
     */
    private static final String JSON_FORMAT_INCLUDE = "i";
    private static final String JSON_FORMAT_VISIBLE = "v";
    private static final String JSON_FORMAT_MEMBERS = "m";
    private static final String JSON_FORMAT_TYPE = "t";
    private static final String JSON_FORMAT_FIELD = "f";
    /**
     * When t equals this value, handleMembersSql quotes each member with quoteSQLString; any other
     * type writes the member text into the SQL unquoted.
     */
    private static final String JSON_FORMAT_TYPE_STRING = "2";
    private static final String JSON_FORMAT_TYPE_NUMBER = "n";
    /**
     * 权限控制中，在白名单中的用户角色，不进行控制
     */
    private static String[] whitelist = new String[]{"超级用户", "SuperUser"};

    //判断用户所属角色是否在白名单中
    public static boolean isInWhitelist(List<String> roles) {
        // A null or empty role list never counts as whitelisted, so processSchema goes on to the
        // normal filtering path.
        if (roles == null || roles.size() == 0) {
            return false;
        }
        // Each whitelist name is lowercased before lookup, so a match depends on the session list
        // holding the lowercase form; for example "SuperUser" matches only an entry "superuser".
        for (String role : whitelist) {
            if (roles.contains(role.toLowerCase())) {
                return true;
            }
        }
        return false;
    }


    /**
     * 对在白名单中的用户基础schema进行处理，屏蔽权限过滤中的{,}参数，避免出现不必要的错误
     *
     * @param schema 待处理的schema内容，可能包含{,}参数
     * @return 处理后的schema文件
     */
    public static String handleForWhitelist(String schema) {
        // Every distinct placeholder found in the text is mapped to the always-true predicate 1=1.
        // The SQL stays syntactically complete but applies no row filtering.
        Set<String> params = ParserUtil.getUniqueAuthParameters(schema);
        Map<String, String> replaceMap = new HashMap<>();
        for (String param : params) {
            replaceMap.put(param, "1=1");
        }
        return ParserUtil.replaceAuthParameters(schema, replaceMap);
    }

    /**
     * Static cache of the existence check, shared by all instances. It stays null until a check
     * succeeds and is never reset afterwards, so the first successful answer holds for the life of
     * the class.
     */
    private static Boolean hasAuthTable;

    /**
     * If checkTableExists throws, the cache stays null and the exception reaches the caller, so
     * the next call tries again instead of reading a cached failure.
     */
    public static boolean hasAuthTable() throws Exception {
        if (hasAuthTable != null) {
            return hasAuthTable;
        }
        try {
            // Looks for TABLE with no schema on the configuration connection, the same place the
            // auth queries read from.
            hasAuthTable = new MultitableDatasourceService().checkTableExists(null, TABLE, ConnectionServiceImpl.fetchConfigConnection());
        } catch (Exception e) {//检查失败时不当作没有权限表，抛出异常
            throw e;
        }
        // Boolean.TRUE.equals turns a null result into false instead of failing on unboxing.
        return Boolean.TRUE.equals(hasAuthTable);
    }


    /**
     * Order matters: the auth-table check and the whitelist come first, and placeholder
     * substitution happens before the version and useAuth gate. Placeholders are therefore filled
     * even for non-version-4 schemas or when useAuth is false, while pruning runs only for version
     * 4.
     */
    @Override
    public String processSchema(String schema, Util.PropertyList connectInfo) throws Exception {
        if (!hasAuthTable()) {
            return schema;
        }
        ConnectionServiceImpl connectionServiceImpl = new ConnectionServiceImpl();
        MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
        // The DataSource connect property names the data connection. It is the dbconn value
        // matched in auth_config and the name used to look up the connection whose dialect quotes
        // member filters.
        String dbconn = connectInfo.get(RolapConnectionProperties.DataSource.name());
        List<String> platformRoleNames = SessionUtils.getPlatformRolesListFromSession(true);
        //判断用户所属角色是否在白名单中，在，则直接将参数全置为1=1，否则执行正常的权限逻辑
        if (isInWhitelist(platformRoleNames)) {
            return handleForWhitelist(schema);
        }
        //第一步对Schema对SQL属性中的{,}参数进行赋值
        schema = effectAuthSql(dbconn, schema, null, multitableDatasourceService, connectionServiceImpl);

        // From here the schema is handled as JSON. The lookups below assume attributes appear as
        // keys prefixed with "-" and child elements appear as arrays whose first object holds the
        // content.
        JSONObject schemaJSON = ParserUtil.toJson(schema);
        JSONObject json = schemaJSON.optJSONObject("Schema");
        String metamodelVersion = json.optString("-metamodelVersion");
        // Permission pruning is on unless the property is literally "false" in any case; a missing
        // property yields null, which also leaves it on.
        boolean useAuth = !"false".equalsIgnoreCase(connectInfo.get("useAuth"));
        // A metamodelVersion such as "4.0" passes. A missing attribute gives the empty string from
        // optString, which fails the test.
        boolean isVersion4 = metamodelVersion.startsWith("4");

        // The string returned here already has its placeholders replaced by effectAuthSql.
        if (!isVersion4 || !useAuth) {
            return schema;//非版本4或未启用权限时不处理
        }
        try {
            DatabaseMeta confDatabaseMeta;
            IDatabaseConnection confConnection;
            DatabaseMeta databaseMeta;
            try {
                // Two dialects are needed: the configuration DatabaseMeta quotes the auth_config
                // query, and the data-connection DatabaseMeta quotes the member conditions that
                // end up in the model's SQL.
                confConnection = ConnectionServiceImpl.fetchConfigConnection();
                confDatabaseMeta = multitableDatasourceService.getDatabaseMeta(confConnection);
                IDatabaseConnection connection = connectionServiceImpl.getConnectionByName(dbconn);
                databaseMeta = multitableDatasourceService.getDatabaseMeta(connection);
            } catch (Exception e) {//无法获取配置库或数据连接时，抛出异常，不返回未经权限过滤的schema
                throw e;
            }

            // Assumes a PhysicalSchema element exists; its first entry supplies the Table and
            // Query arrays, either of which may be absent.
            JSONArray tables = json.optJSONArray("PhysicalSchema").optJSONObject(0).optJSONArray("Table");
            JSONArray queries = json.optJSONArray("PhysicalSchema").optJSONObject(0).optJSONArray("Query");
            int tableSize = tables == null ? 0 : tables.length();
            int querySize = queries == null ? 0 : queries.length();
            String rolesCondition = "";
            String tableCondition = "";

            // A user with no platform roles is matched only through user rows: type '0' and a name
            // equal to the lowercased session user name.
            if (platformRoleNames.size() == 0) {//第一步取当前用户所拥有的角色,没有角色则取name为用户名的
                rolesCondition = "(" + confDatabaseMeta.quoteField("type") + "=" + confDatabaseMeta.quoteSQLString("0") + " and " + confDatabaseMeta.quoteField("name") + "=" + confDatabaseMeta.quoteSQLString(PentahoSessionHolder.getSession().getName().toLowerCase()) + ")";
            } else {
                if (platformRoleNames.size() == 1) {
                    // One role is compared with =, several with an IN list; for roles a and b the
                    // IN branch gives name in ('a','b'), quoted in the configuration dialect.
                    rolesCondition = confDatabaseMeta.quoteField("name") + " = " + confDatabaseMeta.quoteSQLString(platformRoleNames.get(0));
                } else {
                    List<String> quotedRoles = new ArrayList<>();
                    for (String roleName : platformRoleNames) {
                        quotedRoles.add(confDatabaseMeta.quoteSQLString(roleName));
                    }
                    rolesCondition = ParserUtil.concat(quotedRoles, ",", " " + confDatabaseMeta.quoteField("name") + " in (", ")");
                }
                // Wraps the role test so a row applies when it is a role row (type '1') for one of
                // the roles, or a user row (type '0') for this user, e.g. ((type='1' and name in
                // ('a','b')) or (type='0' and name='bob')).
                rolesCondition = "((" + confDatabaseMeta.quoteField("type") + "=" + confDatabaseMeta.quoteSQLString("1") + " and " + rolesCondition + ")" +
                        " or (" + confDatabaseMeta.quoteField("type") + "=" + confDatabaseMeta.quoteSQLString("0") + " and " + confDatabaseMeta.quoteField("name") + "=" + confDatabaseMeta.quoteSQLString(PentahoSessionHolder.getSession().getName().toLowerCase()) + "))";
            }
            List<String> conditions = new ArrayList<>();
            if (tableSize >= 1) {
                for (int i = 0; i < tableSize; i++) {
                    JSONObject table = tables.optJSONObject(i);
                    //sql条件
                    conditions.add(SqlUtil.genSqlCondition(table, confDatabaseMeta));
                }
            }
            if (querySize >= 1) {
                for (int i = 0; i < querySize; i++) {
                    JSONObject table = queries.optJSONObject(i);
                    //sql条件
                    conditions.add(SqlUtil.genSqlCondition(table, confDatabaseMeta));
                }
            }
            //合并表条件
            if (conditions.size() > 1) {
                tableCondition = ParserUtil.concat(conditions, " or ", " (", ")");
            } else if (conditions.size() == 1) {
                tableCondition = conditions.get(0);
            }

            // Reads every enabled ('1') row for this data connection that matches the role
            // condition, selecting the columns in the fixed order that AuthBean expects.
            String sql = "select " + SqlUtil.concat(columns, confDatabaseMeta) + " from " + confDatabaseMeta.getQuotedSchemaTableCombination(null, TABLE) + " where " +
                    confDatabaseMeta.quoteField("dbconn") + "=" + confDatabaseMeta.quoteSQLString(dbconn) +
                    " and " + confDatabaseMeta.quoteField("enable") + "=" + confDatabaseMeta.quoteSQLString("1") +
                    " and " + rolesCondition;
            //sql查询权限配置表
            List<Object[]> rows = multitableDatasourceService.getSqlRows(sql, confConnection, 0);
            //处理权限表条件
            return effectCondition(rows, schemaJSON, schema, databaseMeta);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Returns one filter condition per placeholder name, keyed by the name exactly as it appears
     * in the text. fetchRows reads the matching auth rows, and the data connection's dialect is
     * used to quote member values.
     */
    public static Map<String, String> fetchSqls(String dbconn, Set<String> tables, String defaultSchema, MultitableDatasourceService multitableDatasourceService, ConnectionServiceImpl connectionServiceImpl) throws ConnectionServiceException, DatasourceServiceException {
        List<Object[]> rows = fetchRows(dbconn, tables, defaultSchema, multitableDatasourceService, connectionServiceImpl);
        IDatabaseConnection connection = connectionServiceImpl.getConnectionByName(dbconn);
        DatabaseMeta databaseMeta = multitableDatasourceService.getDatabaseMeta(connection);
        return fetchTablesCondition(rows, tables, defaultSchema, databaseMeta);
    }

    /**
     * 对Xml数据源中的sql中的{参数名称}替换为对应的条件
     *
     * @param sql 可能包含{参数名称}的内容
     * @return 替换后的内容
     */
    public static String effectAuthSql(String dbconn, String sql, String defaultSchema, MultitableDatasourceService multitableDatasourceService, ConnectionServiceImpl connectionServiceImpl) {
        // Text without placeholders returns at once with no database access.
        Set<String> authTable = ParserUtil.getUniqueAuthParameters(sql);
        if (authTable.size() > 0) {
            try {
                // If fetching or replacing throws, the trace is printed and the text is returned
                // with its placeholders as they were.
                Map<String, String> sqls = fetchSqls(dbconn, authTable, defaultSchema, multitableDatasourceService, connectionServiceImpl);
                sql = ParserUtil.replaceAuthParameters(sql, sqls);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sql;
    }

    /**
     * Builds the same user-or-role condition as processSchema, further limited to the requested
     * tables. It returns null for a whitelisted role, which fetchTablesCondition turns into 1=1
     * for every table.
     */
    private static List<Object[]> fetchRows(String dbconn, Set<String> tables, String defaultSchema, MultitableDatasourceService multitableDatasourceService, ConnectionServiceImpl connectionServiceImpl) throws ConnectionServiceException, DatasourceServiceException {
        IDatabaseConnection connection = ConnectionServiceImpl.fetchConfigConnection();
        DatabaseMeta databaseMeta = multitableDatasourceService.getDatabaseMeta(connection);

        List<String> platformRoleNames = SessionUtils.getPlatformRolesListFromSession(true);
        String rolesCondition = "";
        String tableCondition = "";
        // A null table set counts as empty, so no table condition is generated.
        int tableSize = tables == null ? 0 : tables.size();
        if (platformRoleNames.size() == 0) {//第一步取当前用户所拥有的角色,没有角色则取name为用户名的
            rolesCondition = "(" + databaseMeta.quoteField("type") + "=" + databaseMeta.quoteSQLString("0") + " and " + databaseMeta.quoteField("name") + "=" + databaseMeta.quoteSQLString(PentahoSessionHolder.getSession().getName().toLowerCase()) + ")";
        } else {

            // The whitelist is consulted only when roles are present, because an empty role list
            // is never whitelisted anyway.
            if (isInWhitelist(platformRoleNames)) {
                return null;
            }
            if (platformRoleNames.size() == 1) {
                rolesCondition = databaseMeta.quoteField("name") + " = " + databaseMeta.quoteSQLString(platformRoleNames.get(0));
            } else {
                List<String> quotedRoles = new ArrayList<>();
                for (String roleName : platformRoleNames) {
                    quotedRoles.add(databaseMeta.quoteSQLString(roleName));
                }
                rolesCondition = ParserUtil.concat(quotedRoles, ",", " " + databaseMeta.quoteField("name") + " in (", ")");
            }
            rolesCondition = "((" + databaseMeta.quoteField("type") + "=" + databaseMeta.quoteSQLString("1") + " and " + rolesCondition + ")" + " or (" + databaseMeta.quoteField("type") + "=" + databaseMeta.quoteSQLString("0") + " and " + databaseMeta.quoteField("name") + "=" + databaseMeta.quoteSQLString(PentahoSessionHolder.getSession().getName().toLowerCase()) + "))";

        }
        List<String> conditions = new ArrayList<>();
        //得到所有表的过滤条件
        if (tableSize >= 1) {
            for (String fullTableName : tables) {
                String table = fullTableName;
                String schema = defaultSchema;
                if (table.contains(".")) {
                    // A dotted name splits at the first dot: "sales.orders" gives schema "sales"
                    // and table "orders", and "a.b.c" gives schema "a" and table "b.c". Undotted
                    // names keep defaultSchema, which is null when called from processSchema.
                    schema = table.split("\\.")[0];
                    table = table.substring(1 + table.indexOf("."));
                }
                //sql条件
                conditions.add(SqlUtil.genSqlCondition(schema, table, databaseMeta));
            }
        }
        //合并表条件
        if (conditions.size() > 1) {
            // Several table conditions are joined with or, so a row for any requested table
            // qualifies.
            tableCondition = ParserUtil.concat(conditions, " or ", " (", ")");
        } else if (conditions.size() == 1) {
            tableCondition = conditions.get(0);
        }

        // The table condition is added after the role condition, so the rows returned are limited
        // to the requested tables.
        String sql = "select " + SqlUtil.concat(columns, databaseMeta) + " from " + databaseMeta.getQuotedSchemaTableCombination(null, TABLE) + " where " +
                databaseMeta.quoteField("dbconn") + "=" + databaseMeta.quoteSQLString(dbconn) + "  and " + databaseMeta.quoteField("enable") + "=" + databaseMeta.quoteSQLString("1") + "  and " + rolesCondition +
                " and " + tableCondition;
        //sql查询权限配置表
        return multitableDatasourceService.getSqlRows(sql, connection, 0);
    }

    /**
     * Maps every requested placeholder name to a condition. Null rows give 1=1 for each; otherwise
     * the rows are indexed by table and role, and each name's condition is built by
     * handleTableColsSql, with a blank result replaced by 1=1.
     */
    private static Map<String, String> fetchTablesCondition(List<Object[]> rows, Set<String> tableNames, String defaultSchema, DatabaseMeta databaseMeta) {
        Map<String, String> result = new HashMap<>();
        if (rows == null) {
            for (String fullTableName : tableNames) {
                result.put(fullTableName, "1=1");
            }
        } else {
            // Both maps are keyed by TableBean and hold role key to text; rows are indexed under
            // their schema-qualified bean and under a schema-less bean.
            Map<TableBean, Map<String, String>> tableRoleSqls = new HashMap<>();
            Map<TableBean, Map<String, String>> tableRoleCols = new HashMap<>();
            for (Object[] row : rows) {
                AuthBean authBean = new AuthBean(row);
                TableBean tableBean = new TableBean(authBean);
                // Indexing under the bare table name lets an undotted placeholder with a null
                // defaultSchema find rows configured with any schema.
                TableBean tableBeanNoSchema = new TableBean(null, authBean.getTbname());
                handleTableCols(tableRoleSqls, tableRoleCols, authBean, tableBean, tableBeanNoSchema);
            }
            for (String fullTableName : tableNames) {
                String table = fullTableName;
                String schema = defaultSchema;
                if (table.contains(".")) {
                    schema = table.split("\\.")[0];
                    table = table.substring(1 + table.indexOf("."));
                }
                // Lookup uses TableBean equality, which compares hash codes; a null or empty
                // schema contributes nothing, so (null, "orders") finds entries stored under the
                // schema-less key.
                TableBean tableBean = new TableBean(schema, table);
                Map<String, String> roleSqls = tableRoleSqls.get(tableBean);
                Map<String, String> roleCols = tableRoleCols.get(tableBean);
                // The bare table name, not the schema-qualified one, qualifies member columns,
                // e.g. "orders"."region".
                String sql = handleTableColsSql(roleCols, roleSqls, databaseMeta, table);
                if (StringUtils.isBlank(sql)) {
                    sql = "1=1";
                }
                result.put(fullTableName, sql);
            }
        }
        return result;
    }

    /**
     * Builds one WHERE fragment from per-role settings: within a role, its sql value and each
     * member condition are joined with and; the per-role results are joined with or. No roles on
     * either map gives 1=1.
     */
    private static String handleTableColsSql(Map<String, String> cols, Map<String, String> roleSqls, DatabaseMeta databaseMeta, String alias) {
        if (cols == null) {
            cols = new HashMap<>();
        }
        if (roleSqls == null) {
            roleSqls = new HashMap<>();
        }
        String result = "1=1";
        // The role set is the union of both maps' keys, so a role with only sql or only member
        // settings still contributes its part.
        Set<String> roles = new HashSet<>(cols.keySet());
        roles.addAll(roleSqls.keySet());
        try {
            if (roles.size() > 0) {
                // A HashSet drops duplicate role fragments, and the order in which fragments are
                // joined is not fixed.
                Set<String> sqls = new HashSet<>();
                //不同的角色成员之间用or连接
                for (String role : roles) {
                    String col = cols.get(role);
                    String authSql = roleSqls.get(role);
                    //同一个角色的不同成员间用and连接，包括自有条件和sql条件
                    Set<String> fieldSql = new HashSet<>();
                    //sql条件
                    if (StringUtils.isNotBlank(authSql)) {
                        fieldSql.add(authSql);
                    }
                    //含有成员条件
                    if (StringUtils.isNotBlank(col)) {
                        // The cols value must be a JSON array of field objects using the i, v, m,
                        // t and f keys.
                        JSONArray jsonArray = new JSONArray(col);
                        int size = jsonArray.length();
                        for (int i = 0; i < size; i++) {
                            JSONObject fieldData = jsonArray.optJSONObject(i);
                            String sql = handleMembersSql(alias, fieldData, databaseMeta);
                            // A null from handleMembersSql means the field's include flag is
                            // neither "1" nor "0", so that field adds no condition.
                            if (sql != null) {
                                fieldSql.add(sql);
                            }
                        }
                    }

                    //同一个角色的不同成员间用and连接
                    String sql = SqlUtil.concatWhereSqls(fieldSql, " and ");
                    if (StringUtils.isNotBlank(sql)) {
                        sqls.add(sql);
                    }
                }
                // Example: role A with sql "x>1" and member filter orders.f IN (1,2), plus role B
                // with sql "y=0", joins A's two parts with and and the result with B's part using
                // or.
                result = SqlUtil.concatWhereSqls(sqls, " or ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * @param tableRoleSqls       表角色sql条件配置
     * @param tableRoleCols       表角色列配置
     * @param authBean            Auth权限配置对象
     * @param tableBean           表名
     * @param tableBeanNoSchema   无schema的表名
     */
    private static void handleTableCols(Map<TableBean, Map<String, String>> tableRoleSqls, Map<TableBean, Map<String, String>> tableRoleCols, AuthBean authBean, TableBean tableBean, TableBean tableBeanNoSchema) {
        //行管理
        Map<String, String> roleSqls = tableRoleSqls.get(tableBean);
        // Stores the row's sql and cols under both the schema-qualified bean and the schema-less
        // bean so either kind of lookup finds them. A later row for the same role and table
        // overwrites an earlier value in each map.
        Map<String, String> roleSqlsNoSchema = tableRoleSqls.get(tableBeanNoSchema);


        Map<String, String> roleCols = tableRoleCols.get(tableBean);
        Map<String, String> roleColsNoSchema = tableRoleCols.get(tableBeanNoSchema);
        // Only a non-blank sql value is recorded, so a row with just column settings leaves the
        // sql maps untouched.
        if (StringUtils.isNotBlank(authBean.getSql())) {//角色sql条件配置
            if (roleSqls == null) {
                roleSqls = new HashMap<>();
                tableRoleSqls.put(tableBean, roleSqls);
            }
            // The key from getRole keeps user and role rows apart, and rows differing only in
            // editable count as separate roles.
            roleSqls.put(authBean.getRole(), authBean.getSql());

            if (roleSqlsNoSchema == null) {
                roleSqlsNoSchema = new HashMap<>();
                tableRoleSqls.put(tableBeanNoSchema, roleSqlsNoSchema);
            }
            roleSqlsNoSchema.put(authBean.getRole(), authBean.getSql());
        }
        // Only a non-blank cols value is recorded; the JSON text is parsed later when conditions
        // are built.
        if (StringUtils.isNotBlank(authBean.getCols())) {//角色成员配置
            if (roleCols == null) {
                roleCols = new HashMap<>();
                tableRoleCols.put(tableBean, roleCols);
            }
            roleCols.put(authBean.getRole(), authBean.getCols());


            if (roleColsNoSchema == null) {
                roleColsNoSchema = new HashMap<>();
                tableRoleCols.put(tableBeanNoSchema, roleColsNoSchema);
            }
            roleColsNoSchema.put(authBean.getRole(), authBean.getCols());
        }

    }

    /**
     * Schema and table pair used as a hash key in the role maps and matched against Table and
     * Query elements of the physical model.
     */
    private static class TableBean {
        private String schema;
        private String table;

        public TableBean(String schema, String table) {
            this.schema = schema;
            this.table = table;
        }

        /**
         * Built from a Table or Query element; optString yields "" for a missing schema.
         */
        public TableBean(JSONObject jsonObject) {
            this.schema = jsonObject.optString("-schema");
            this.table = jsonObject.optString("-name");
            // A Query element without -name is identified by its -alias.
            if (StringUtils.isEmpty(this.table)) {
                this.table = jsonObject.optString("-alias");
            }
        }

        public TableBean(AuthBean authBean) {
            this.schema = authBean.getSchema();
            this.table = authBean.getTbname();
        }

        /**
         * 配置文件对象,当前角色数据源的schema为空,或配置的schema为空或匹配时,表名一致即表示同一个表
         *
         * @param tableBean
         * @return
         */
        public boolean match(TableBean tableBean) {
            // An empty or null schema on either side acts as a wildcard, and table names must be
            // equal. For example ("", "orders") matches ("sales", "orders"), but ("a", "orders")
            // does not match ("b", "orders").
            if (this == tableBean) return true;
            if (tableBean == null) return false;
            return (StringUtils.isEmpty(tableBean.getSchema()) || StringUtils.isEmpty(this.schema) || this.schema.equals(tableBean.getSchema())) &&
                    Objects.equals(this.table, tableBean.getTable());
        }

        /**
         * 配置文件对象,当前角色数据源的schema为空,或配置的schema为空或匹配时,表名一致即表示同一个表
         *
         * @param authBean
         * @return
         */
        public boolean match(AuthBean authBean) {
            // Same wildcard rule applied to an auth row; this bean's table must be non-null.
            return (StringUtils.isEmpty(authBean.getSchema()) || StringUtils.isEmpty(this.schema) || this.schema.equals(authBean.getSchema())) &&
                    this.table.equals(authBean.getTbname());
        }

        public boolean match(JSONObject jsonObject) {
            if (jsonObject == null) return false;
            return this.match(new TableBean(jsonObject));
        }

        public boolean match(String schema, String table) {
            // Same rule for a loose schema and table pair; an empty schema argument matches any
            // schema here.
            return (StringUtils.isEmpty(schema) || StringUtils.isEmpty(this.schema) || this.schema.equals(schema)) && this.table.equals(table);
        }

        /**
         * True when any bean in the collection matches. effectTables relies on this, so a
         * schema-less exclude entry hides a same-named table in every schema.
         */
        public boolean match(Collection<TableBean> list) {
            if (list == null) return false;
            boolean match = false;
            for (TableBean tableBean : list) {
                if (match(tableBean)) {
                    match = true;
                    break;
                }
            }
            return match;
        }

        /**
         * Schema hash times 31 plus table hash, with a null or empty part adding 0, so (null, "t")
         * and ("", "t") hash the same.
         */
        @Override
        public int hashCode() {
            int h = 0;
            if (schema != null && schema.length() > 0) {
                h = schema.hashCode() * 31;
            }
            if (table != null && table.length() > 0) {
                h += table.hashCode();
            }
            return h;
        }

        /**
         * Two TableBeans count as equal exactly when their hashCode values are equal; every
         * HashMap and HashSet use of TableBean in this class depends on this.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            return this.hashCode() == o.hashCode();
        }

        public String getSchema() {
            return schema;
        }

        public void setSchema(String schema) {
            this.schema = schema;
        }

        public String getTable() {
            return table;
        }

        public void setTable(String table) {
            this.table = table;
        }

        @Override
        public String toString() {
            return "TableBean{" +
                    "schema='" + schema + '\'' +
                    ", table='" + table + '\'' +
                    ", hashCode='" + hashCode() + '\'' +
                    '}';
        }
    }

    private static class FieldBean {
        private String schema;
        private String table;
        private String field;

        @Override
        public int hashCode() {
            // Same scheme as TableBean: schema hash times 31, plus the table and field hashes,
            // with a null or empty part adding nothing.
            int h = 0;
            if (schema != null && schema.length() > 0) {
                h = schema.hashCode() * 31;
            }
            if (table != null && table.length() > 0) {
                h += table.hashCode();
            }
            if (field != null && field.length() > 0) {
                h += field.hashCode();
            }
            return h;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            // Equality is again defined by equal hashCode values.
            return this.hashCode() == o.hashCode();
        }

        public String getSchema() {
            return schema;
        }

        public void setSchema(String schema) {
            this.schema = schema;
        }

        public String getTable() {
            return table;
        }

        public void setTable(String table) {
            this.table = table;
        }

        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }

        @Override
        public String toString() {
            return "FieldBean{" +
                    "schema='" + schema + '\'' +
                    ", table='" + table + '\'' +
                    ", field='" + field + '\'' +
                    '}';
        }
    }


    /**
     * Name by which the model refers to a table: the -alias when present, otherwise the -name. It
     * qualifies member columns and is matched against dimension and attribute -table values.
     */
    public static String getAlias(JSONObject table) {
        String alias = table.optString("-alias");
        if (StringUtils.isEmpty(alias)) {
            alias = table.optString("-name");
        }
        return alias;
    }

    /**
     * ANDs newSql onto the text of the table's first SQL child, creating an SQL array and a
     * generic-dialect entry when none exists. For example, existing "a=1" plus new "b=2" becomes
     * "a=1 and b=2"; blank input leaves the table untouched.
     */
    public static void appendSqlToTable(JSONObject table, String newSql) {
        if (StringUtils.isBlank(newSql)) {
            return;
        }
        try {
            JSONArray sqlJa = table.optJSONArray("SQL");
            JSONObject sqljo = null;
            if (sqlJa == null) {
                sqlJa = new JSONArray();
                table.put("SQL", sqlJa);
            } else if (sqlJa.length() > 0) {
                sqljo = sqlJa.optJSONObject(0);
            }
            if (sqljo == null) {
                sqljo = new JSONObject();
                sqljo.put("-dialect", "generic");
                sqlJa.put(sqljo);
            }
            // The text is kept under ParserUtil.KEY_TEXT, and the combined value is also stored
            // CDATA-wrapped under ParserUtil.KEY_HEAD.
            String sql = sqljo.optString(ParserUtil.KEY_TEXT);
            if (StringUtils.isNotBlank(newSql)) {
                if (StringUtils.isBlank(sql)) {
                    sql = newSql;
                } else {
                    sql = sql + " and " + newSql;
                }
                sqljo.put(ParserUtil.KEY_TEXT, sql);
                sqljo.put(ParserUtil.KEY_HEAD, "<![CDATA[" + sql + "]]>");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 考虑到多个角色的情况，可能需要取表格的交集或者并集，
     * 屏蔽的表，取多人集合交集
     * 取当前物理模型的表格，不在当前集合中的并集即需要屏蔽的表。
     *
     * @param roleExcludeTables
     * @param roleIncludeTables
     * @param roleConditionTables
     * @param tables
     * @param queries
     * @return
     */
    public static Set<TableBean> handleManyRoleIgnoreTables(Map<String, Set<TableBean>> roleExcludeTables, Map<String, Set<TableBean>> roleIncludeTables, Map<String, Set<TableBean>> roleConditionTables, JSONArray tables, JSONArray queries) {
        // For each role, the tables to hide are all model tables minus its include set (when one
        // is configured), plus its exclude set, minus its condition tables. The final result
        // intersects these across roles, so a table is hidden only when every role hides it. With
        // no roles at all, nothing is hidden.
        Set<String> roles = new HashSet<>();
        roles.addAll(roleExcludeTables.keySet());
        roles.addAll(roleIncludeTables.keySet());
        roles.addAll(roleConditionTables.keySet());
        Set<TableBean> tableBeans = new HashSet<>();
        int tableSize = tables == null ? 0 : tables.length();
        //物理模型中的所有表格
        for (int i = 0; i < tableSize; i++) {
            // Model tables go in with their own schema, and removal relies on hash equality, so
            // ("sales","orders") is removed only by an include bean with the same schema;
            // effectCondition adds such schema copies for rows configured without a schema.
            TableBean tableBean = new TableBean(tables.optJSONObject(i));
            tableBeans.add(tableBean);
        }
        int querySize = queries == null ? 0 : queries.length();
        for (int i = 0; i < querySize; i++) {
            TableBean tableBean = new TableBean(queries.optJSONObject(i));
            tableBeans.add(tableBean);
        }
        Set<TableBean> finalIgnoreTables = new HashSet<>();
        if (roles.size() > 0) {
            //如果没有配置,则表示所有表格均可见
            finalIgnoreTables.addAll(tableBeans);
            for (String role : roles) {
                //求取并集
                Set<TableBean> finalIgnore = new HashSet<>();
                Set<TableBean> includeTables = roleIncludeTables.get(role);
                Set<TableBean> excludeTables = roleExcludeTables.get(role);
                Set<TableBean> conditionTables = roleConditionTables.get(role);
                //取差集
                if (includeTables != null && includeTables.size() > 0) {
                    // Example: tables {A,B,C} and role 1 includes {A}, so its ignore set starts as
                    // {B,C}.
                    finalIgnore.addAll(tableBeans);
                    finalIgnore.removeAll(includeTables);
                }
                //需要额外屏蔽的表格
                if (excludeTables != null && excludeTables.size() > 0) {
                    // Example continued: role 2 excludes only {C}, so its ignore set is {C}, and
                    // after both roles the result is {C}.
                    finalIgnore.addAll(excludeTables);
                }
                //取消sql条件表
                if (conditionTables != null && conditionTables.size() > 0) {
                    // Tables a role filters with a condition stay visible for that role even when
                    // they are also in its include or exclude lists.
                    finalIgnore.removeAll(conditionTables);
                }
                //取交集
                finalIgnoreTables.retainAll(finalIgnore);
            }
        }
        return finalIgnoreTables;
    }

    /**
     * 隐藏行已经在连表前加过了隐藏条件,需要判断隐藏列是否全部在的角色
     * 如果有一个担任有多行配置,或者没有配置,则不隐藏列
     * 否则合并隐藏字段
     *
     * @param rows
     * @param schemaJSON
     * @param schema
     * @param databaseMeta
     * @return
     */
    public static String effectCondition(List<Object[]> rows, JSONObject schemaJSON, String schema, DatabaseMeta databaseMeta) {
        // Sorts each auth row by its visible code into the role's exclude ("0"), include ("1") or
        // condition ("2") sets and indexes its sql and cols. It then computes the hidden tables
        // and lets effectTables rewrite the JSON before converting it back to XML.
        try {
            JSONObject json = schemaJSON.optJSONObject("Schema");
            JSONArray tables = json.optJSONArray("PhysicalSchema").optJSONObject(0).optJSONArray("Table");
            JSONArray queries = json.optJSONArray("PhysicalSchema").optJSONObject(0).optJSONArray("Query");
            // A user with no matching auth rows gets the schema text back unchanged.
            if (rows.size() <= 0) {//1 判断当前用户是否在配置表中,没有该用户的信息,直接返回
                return schema;
            }
            //角色要被屏蔽的表格
            Map<String, Set<TableBean>> roleExcludeTables = new HashMap<>();
            //角色能被访问的表格
            Map<String, Set<TableBean>> roleIncludeTables = new HashMap<>();

            //角色需要sql条件的表格
            Map<String, Set<TableBean>> roleConditionTables = new HashMap<>();


            //表名(有schema和无schema的表名)拥有的角色及sql条件配置
            Map<TableBean, Map<String, String>> tableRoleSqls = new HashMap<>();
            //表名(有schema和无schema的表名)拥有的角色及字段配置,便于后期表处理中快速获取该表可用列
            Map<TableBean, Map<String, String>> tableRoleCols = new HashMap<>();
            //配置的schema为空时,同样作用于物理模型中声明了schema的同名表(放在前面,同一角色该表的sql和列配置以配置了该schema的为准)
            List<Object[]> matchedRows = new ArrayList<>();
            // For each auth row with an empty schema whose table name equals a model Table that
            // declares a schema, a copy carrying the model schema is put first. Only Table
            // elements take part, not Query elements.
            for (int i = 0; tables != null && i < tables.length(); i++) {
                TableBean modelTable = new TableBean(tables.optJSONObject(i));
                for (Object[] row : rows) {
                    // row[4] is the schema cell and row[5] the table cell, following the order of
                    // columns.
                    if (StringUtils.isEmpty((String) row[4]) && StringUtils.isNotEmpty(modelTable.getSchema()) && modelTable.getTable().equals(row[5])) {
                        // clone makes a shallow copy, so setting the schema cell leaves the
                        // original row unchanged for its own pass.
                        Object[] matchedRow = row.clone();
                        matchedRow[4] = modelTable.getSchema();//schema列
                        matchedRows.add(matchedRow);
                    }
                }
            }
            // Original rows follow the copies, so a row configured with that schema overwrites the
            // copy's sql and cols. Example: rows ("", orders) and (sales, orders) with model table
            // sales.orders are processed as copy (sales, orders), ("", orders), then (sales,
            // orders), and the last one wins.
            matchedRows.addAll(rows);
            for (Object[] row : matchedRows) {
                AuthBean authBean = new AuthBean(row);
                TableBean tableBean = new TableBean(authBean);
                TableBean tableBeanNoSchema = new TableBean(null, authBean.getTbname());
                Set<TableBean> includeTables = roleIncludeTables.get(authBean.getRole());
                Set<TableBean> excludeTables = roleExcludeTables.get(authBean.getRole());

                Set<TableBean> conditionTables = roleConditionTables.get(authBean.getRole());

                // Visible "0" and "1" also add a schema-less bean, so the table is hidden or
                // allowed whatever schema the model gives it. Values other than 0, 1 and 2 only
                // feed the sql and cols maps.
                if ("0".equals(authBean.getVisible())) {
                    if (excludeTables == null) {
                        excludeTables = new HashSet<>();
                        roleExcludeTables.put(authBean.getRole(), excludeTables);
                    }
                    excludeTables.add(tableBean);
                    excludeTables.add(new TableBean(null, authBean.getTbname()));
                } else if ("1".equals(authBean.getVisible())) {
                    if (includeTables == null) {
                        includeTables = new HashSet<>();
                        roleIncludeTables.put(authBean.getRole(), includeTables);
                    }
                    includeTables.add(tableBean);
                    includeTables.add(new TableBean(null, authBean.getTbname()));
                } else if ("2".equals(authBean.getVisible())) {
                    if (conditionTables == null) {
                        conditionTables = new HashSet<>();
                        roleConditionTables.put(authBean.getRole(), conditionTables);
                    }
                    conditionTables.add(tableBean);
                    conditionTables.add(tableBeanNoSchema);
                }
                //角色当前表的sql条件和列配置
                handleTableCols(tableRoleSqls, tableRoleCols, authBean, tableBean, tableBeanNoSchema);
            }


            // Tables, queries and their filters are resolved from the unpruned model, before
            // effectTables modifies the JSON.
            Set<TableBean> excludeTables = handleManyRoleIgnoreTables(roleExcludeTables, roleIncludeTables, roleConditionTables, tables, queries);
            //隐藏具体的表
            effectTables(json, excludeTables, tableRoleSqls, tableRoleCols, databaseMeta);

            // The pruned object replaces Schema, and the XML text is read from the xml key of the
            // conversion result.
            return ParserUtil.json2Xml(schemaJSON.put("Schema", json)).optString("xml");
        } catch (Exception e) {
            e.printStackTrace();
            return schema;
        }
    }

    /**
     * @param alias       表在schema中的查询名称
     * @param fieldData   字段的权限配置
     * @param databaseMeta
     * @return 如果字段配置中i既不是1也不是0,则返回null
     * i 为1 判断成员在成员列表内, i 为0 判断成员不在成员列表内
     */
    private static String handleMembersSql(String alias, JSONObject fieldData, DatabaseMeta databaseMeta) {
        // Include flag "1" builds an inclusion test and "0" an exclusion test; any other value
        // yields null. An empty or missing member list gives 1=1 for exclusion (nothing excluded)
        // and 1=0 for inclusion (nothing allowed).
        boolean include = "1".equals(fieldData.optString(JSON_FORMAT_INCLUDE));
        boolean exclude = "0".equals(fieldData.optString(JSON_FORMAT_INCLUDE));
        if (!include && !exclude) {
            return null;
        }
        StringBuffer sql = new StringBuffer();
        String type = fieldData.optString(JSON_FORMAT_TYPE);
        String field = fieldData.optString(JSON_FORMAT_FIELD);
        JSONArray members = fieldData.optJSONArray(JSON_FORMAT_MEMBERS);
        // index is the position of the last member, or -1 when there is no member array or it is
        // empty.
        int index = members == null ? -1 : members.length() - 1;
        if (index < 0) {
            if (exclude) {
                return "1=1";
            } else if (include) {
                return "1=0";
            }
            return null;
        }
        // Without a DatabaseMeta, alias and field are wrapped in backticks; otherwise the dialect
        // quotes them.
        if (databaseMeta == null) {
            sql.append("`" + alias + "`.");
            sql.append("`" + field + "`");
        } else {
            sql.append(databaseMeta.quoteField(alias)).append(".");
            sql.append(databaseMeta.quoteField(field));
        }

        // A single member uses = or <>. Example: alias orders, field region, i "1", t "2", members
        // ["N"] gives orders.region = 'N' in dialect quoting.
        if (index == 0) {
            if (include) {
                sql.append(" = ");
            } else {
                sql.append(" <> ");
            }

            if (JSON_FORMAT_TYPE_STRING.equals(type)) {
                sql.append(databaseMeta.quoteSQLString(members.optString(0)));
            } else {
                sql.append(members.optString(0));
            }
        } else {
            if (include) {
                // Several members use IN or NOT IN. For members ["N","S"] with type "2" the result
                // is orders.region IN ('N','S'); with another type the values are written as
                // given, e.g. IN (1,2).
                sql.append(" IN (");
            } else {
                sql.append(" NOT IN (");
            }
            String m;
            if (JSON_FORMAT_TYPE_STRING.equals(type)) {
                // Every member before the last is followed by a comma, and the last one closes the
                // list.
                for (int i = 0; i < index; i++) {
                    m = members.optString(i);
                    sql.append(databaseMeta.quoteSQLString(m)).append(",");
                }
                sql.append(databaseMeta.quoteSQLString(members.optString(index))).append(")");
            } else {
                for (int i = 0; i < index; i++) {
                    m = members.optString(i);
                    sql.append(m).append(",");
                }
                sql.append(members.optString(index)).append(")");
            }
        }
        return sql.toString();
    }


    /**
     * 表列的权限,
     *
     * @param schema
     * @param table    物理模型中的表
     * @param cols     用户的列角色权限
     * @param roleSqls 用户的角色sql条件
     * @return
     */
    private static List<Set<String>> handleTableCols(JSONObject schema, JSONObject table, Map<String, String> cols, Map<String, String> roleSqls, DatabaseMeta databaseMeta) {
        // Appends the combined role filter (same and/or rules as handleTableColsSql) to the
        // table's SQL and works out column visibility. It hides dimension attributes through
        // removeAttribute and returns [include set, exclude set] for effectTables to apply to
        // measures; both are null when all columns stay visible.
        if (cols == null) {
            cols = new HashMap<>();
        }
        if (roleSqls == null) {
            roleSqls = new HashMap<>();
        }
        Set<String> roles = new HashSet<>(cols.keySet());
        roles.addAll(roleSqls.keySet());
        List<Set<String>> result = new ArrayList<>(2);

        Set<String> colsIncludeFinal = null;
        Set<String> colsExcludeFinal = null;
        try {

            // When neither map has a role for the table, no SQL is appended and the result is
            // [null, null].
            if (roles != null && roles.size() > 0) {
                Set<String> sqls = new HashSet<>();
                //不同的角色成员之间用or连接
                boolean isAllColumn = false;
                for (String role : roles) {
                    String col = cols.get(role);
                    String authSql = roleSqls.get(role);
                    //同一个角色的不同成员间用and连接，包括自有条件和sql条件
                    Set<String> fieldSql = new HashSet<>();

                    //sql条件
                    if (StringUtils.isNotBlank(authSql)) {
                        fieldSql.add(authSql);
                    }

                    //含有成员条件
                    if (StringUtils.isNotBlank(col)) {
                        JSONArray jsonArray = new JSONArray(col);
                        int size = jsonArray.length();
                        Set<String> colsInclude = new HashSet<>();
                        Set<String> colsExclude = new HashSet<>();
                        for (int i = 0; i < size; i++) {
                            JSONObject fieldData = jsonArray.optJSONObject(i);

                            String sql = handleMembersSql(getAlias(table), fieldData, databaseMeta);

                            if (sql != null) {
                                fieldSql.add(sql);
                            }
                            // Within one role, fields with v "1" go to the include set and fields
                            // with v "0" to the exclude set.
                            if (!isAllColumn) {
                                String fieldVisible = fieldData.optString(JSON_FORMAT_VISIBLE);
                                String fieldName = fieldData.optString(JSON_FORMAT_FIELD);
                                if ("0".equals(fieldVisible)) {
                                    colsExclude.add(fieldName);
                                } else if ("1".equals(fieldVisible)) {
                                    colsInclude.add(fieldName);
                                }
                            }
                        }
                        if (!isAllColumn) {
                            // A role with any included column uses only its include set, and its
                            // exclude entries are ignored.
                            if (colsInclude.size() > 0) {
                                if (colsIncludeFinal == null) {
                                    colsIncludeFinal = colsInclude;
                                } else {
                                    // Include sets are unioned across roles, e.g. {a,b} and {c}
                                    // give {a,b,c}, because a column any role may see stays
                                    // visible.
                                    colsIncludeFinal.addAll(colsInclude);
                                }
                            } else if (colsExclude.size() > 0) {
                                if (colsExcludeFinal == null) {
                                    colsExcludeFinal = colsExclude;
                                } else {
                                    // Exclude sets are intersected across roles, e.g. {x,y} and
                                    // {y} give {y}, because only a column every excluding role
                                    // hides stays hidden.
                                    colsExcludeFinal.retainAll(colsExclude);
                                }
                            } else {
                                // A role with member settings but no v of "0" or "1" makes every
                                // column visible for the whole table.
                                isAllColumn = true;
                            }
                        }
                    }
                    //同一个角色的不同成员间用and连接
                    String sql = SqlUtil.concatWhereSqls(fieldSql, " and ");
                    if (StringUtils.isNotBlank(sql)) {
                        sqls.add(sql);
                    }
                }
                //不同角色之间or连接
                appendSqlToTable(table, SqlUtil.concatWhereSqls(sqls, " or "));
                // Roles that have only sql values never change the column sets, so they alone hide
                // no columns.
                if (!isAllColumn) {
                    removeAttribute(schema, table, colsIncludeFinal, colsExcludeFinal, true);
                } else {
                    //设置为全不选，代表表中所有字段都要显示
                    colsIncludeFinal = null;
                    colsExcludeFinal = null;
                }
            }
            result.add(colsIncludeFinal);
            result.add(colsExcludeFinal);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Hides dimension attributes bound to the table's columns, in top-level Dimension elements
     * whose -table is the table's alias or is empty. In include mode, attributes whose keyColumn
     * is outside the include set go; in exclude mode, those whose keyColumn is in the exclude set
     * go.
     */
    private static void removeAttribute(JSONObject schema, JSONObject table, Set<String> colsIncludeFinal, Set<String> colsExcludeFinal, boolean remove) {

        JSONArray dimensions = schema.optJSONArray("Dimension");
        String tableName = getAlias(table);
        if (StringUtils.isEmpty(tableName)) {
            return;
        }
        if (dimensions != null) {
            if (colsExcludeFinal == null) {
                colsExcludeFinal = new HashSet<>();
            }
            if (colsIncludeFinal == null) {
                colsIncludeFinal = new HashSet<>();
            }
            boolean useInclude = false;
            if (colsIncludeFinal.size() > 0) {
                useInclude = true;
                if (colsExcludeFinal.size() > 0) {
                    // When every excluded column is also included, nothing is changed here.
                    // Otherwise the excluded columns are removed from the include set, e.g. {a,b}
                    // and {b,c} give {a}; this changes the caller's set, which handleTableCols
                    // also returns.
                    if (colsIncludeFinal.containsAll(colsExcludeFinal)) {
                        return;
                    } else {
                        colsIncludeFinal.removeAll(colsExcludeFinal);
                    }
                }
            } else {
                // With both sets empty, no attribute is affected.
                if (colsExcludeFinal.size() == 0) {
                    return;
                }
            }
            int size = dimensions.length();
            for (int i = 0; i < size; i++) {
                JSONObject dim = dimensions.optJSONObject(i);
                String dimTable = dim.optString("-table");
                boolean noDimTable = StringUtils.isEmpty(dimTable);
                // A dimension without -table is also scanned, and its attributes' own -table
                // values decide which ones belong to this table.
                if (tableName.equals(dimTable) || noDimTable) {
                    Set<String> removeAttrName = new HashSet<>();
                    try {
                        JSONArray attributes = dim.optJSONArray("Attributes").optJSONObject(0).optJSONArray("Attribute");
                        JSONArray attributesNew = new JSONArray();
                        int attrSize = attributes.length();
                        if (useInclude) {
                            for (int j = 0; j < attrSize; j++) {
                                JSONObject attr = attributes.optJSONObject(j);
                                String columnName = attr.optString("-keyColumn");
                                String attrTable = attr.optString("-table");
                                // An attribute without -table belongs to its dimension's table.
                                if (StringUtils.isEmpty(attrTable)) {
                                    attrTable = dimTable;
                                }
                                if (tableName.equals(attrTable)) {
                                    if (colsIncludeFinal.contains(columnName)) {
                                        attributesNew.put(attr);
                                    } else {
                                        // The attribute is marked invisible and left out of the
                                        // new list, so once the list is replaced it is gone from
                                        // the dimension.
                                        attr.put("-visible", "false");
                                        removeAttrName.add(attr.optString("-name"));
                                    }
                                } else {
                                    attributesNew.put(attr);
                                }
                            }
                        } else {
                            for (int j = 0; j < attrSize; j++) {
                                JSONObject attr = attributes.optJSONObject(j);
                                String columnName = attr.optString("-keyColumn");
                                String attrTable = attr.optString("-table");
                                if (StringUtils.isEmpty(attrTable)) {
                                    attrTable = dimTable;
                                }
                                if (tableName.equals(attrTable)) {
                                    if (colsExcludeFinal.contains(columnName)) {
                                        attr.put("-visible", "false");
                                        removeAttrName.add(attr.optString("-name"));
                                    } else {
                                        attributesNew.put(attr);
                                    }
                                } else {
                                    attributesNew.put(attr);
                                }
                            }
                        }

                        // When the dimension's key attribute is removed, its attribute list is
                        // emptied; the dimension itself stays, and its hierarchies are not
                        // revisited.
                        String key = dim.optString("-key");
                        if (removeAttrName.contains(key)) {
                            dim.optJSONArray("Attributes").optJSONObject(0).put("Attribute", new JSONArray());
                        } else {
                            if (remove) {
                                dim.optJSONArray("Attributes").optJSONObject(0).put("Attribute", attributesNew);
                                //维度属性删除后,如果有层级使用了该删除属性,应标记visible属性为false
                                handleHierarchies(dim, removeAttrName, remove);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 处理hierarchies维度层级属性
     *
     * @param dim
     * @param removeAttrName
     * @param remove
     */
    private static void handleHierarchies(JSONObject dim, Set<String> removeAttrName, boolean remove) {
        // Marks levels that use a removed attribute as invisible and drops them; a hierarchy left
        // with no levels is marked invisible and dropped from the dimension. Any exception ends
        // processing silently.
        JSONArray hierarchies = dim.optJSONArray("Hierarchies") == null ? null : dim.optJSONArray("Hierarchies").optJSONObject(0).optJSONArray
                ("Hierarchy");
        JSONArray hierarchiesNew = new JSONArray();
        try {
            int hierarchySize = hierarchies == null ? 0 : hierarchies.length();
            for (int j = 0; j < hierarchySize; j++) {
                JSONObject hierarchy = hierarchies.optJSONObject(j);
                JSONArray levels = hierarchy.optJSONArray("Level");
                JSONArray levelsNew = new JSONArray();
                int levelSize = levels == null ? 0 : levels.length();
                for (int k = 0; k < levelSize; k++) {
                    // getJSONObject throws on a non-object entry, which ends the whole pass
                    // through the empty catch.
                    JSONObject level = levels.getJSONObject(k);
                    String attrName = level.optString("-attribute");
                    if (removeAttrName.contains(attrName)) {
                        level.put("-visible", "false");
                    } else {
                        levelsNew.put(level);
                    }
                }
                if (remove) {
                    hierarchy.put("Level", levelsNew);
                }
                // Example: a hierarchy with levels on attributes A and B, with A removed, keeps
                // only the B level; if B were removed too it would be dropped.
                if (levelsNew.length() > 0) {
                    hierarchiesNew.put(hierarchy);
                } else {
                    hierarchy.put("-visible", "false");
                }
            }
            // The Hierarchy array is replaced only when at least one hierarchy was dropped.
            if (hierarchiesNew.length() < hierarchySize && remove) {
                dim.optJSONArray("Hierarchies").optJSONObject(0).put("Hierarchy", hierarchiesNew);
            }
        } catch (Exception e) {
        }
    }


    /**
     * ORs the given conditions into one fragment and appends it to the table's SQL with and; null
     * or empty input leaves the table unchanged.
     */
    private static void handleTableSqls(JSONObject table, Collection<String> sqls) {
        if (sqls != null && sqls.size() > 0) {
            String rSql = SqlUtil.concatWhereSqls(sqls, " or ");
            appendSqlToTable(table, rSql);
        }
    }

    /**
     * 隐藏schema表的隐藏列,并将权限sql添加到表上
     *
     * @param schema           模型
     * @param excludeTables       禁用表格(包含需要隐藏和配置角色表)
     * @param tableRoleSqls    角色可用表和条件
     * @param tableRoleCols    角色可见列
     * @param databaseMeta
     */
    public static void effectTables(JSONObject schema, Set<TableBean> excludeTables, Map<TableBean, Map<String, String>> tableRoleSqls, Map<TableBean, Map<String, String>> tableRoleCols, DatabaseMeta databaseMeta) {

        // Aliases, or names when there is no alias, of hidden tables and queries. Links,
        // dimensions, attributes and measure groups that refer to them are pruned below.
        Set<String> excludeTableAlias = new HashSet<>();
        //处理Table
        JSONArray tables = schema.optJSONArray("PhysicalSchema").optJSONObject(0).optJSONArray("Table");
        JSONArray tablesNew = new JSONArray();
        int tableSize = tables == null ? 0 : tables.length();
        // Column sets from handleTableCols per kept table alias, read later to filter the measures
        // of the measure group on that table.
        Map<String, List<Set<String>>> tableColsResult = new HashMap<>();//表到字段的权限控制成员
        if (tableSize > 0) {

            for (int i = 0; i < tableSize; i++) {
                JSONObject table = tables.optJSONObject(i);
                TableBean tableBean = new TableBean(table);
                String alias = table.optString("-alias");
                alias = StringUtils.isEmpty(alias) ? tableBean.getTable() : alias;
                // Hiding uses wildcard schema matching via match(Collection), while the sql and
                // cols lookups below need exact hash equality of schema and table.
                if (tableBean.match(excludeTables)) {
                    excludeTableAlias.add(alias);
                } else {
                    // A model table with schema "sales" finds entries keyed ("sales", tb),
                    // including the copies effectCondition made for rows configured without a
                    // schema.
                    Map<String, String> sqls = tableRoleSqls.get(tableBean);
                    Map<String, String> cols = tableRoleCols.get(tableBean);
                    //表内部的权限控制
                    List<Set<String>> colsResult = handleTableCols(schema, table, cols, sqls, databaseMeta);
                    // Each kept table is filtered and its column result recorded under its alias,
                    // so later measure-group lookups by -table find it.
                    tableColsResult.put(alias, colsResult);
                    tablesNew.put(table);
                }
            }
            try {
                // The Table array is replaced by the kept tables; hidden ones leave the physical
                // schema.
                schema.optJSONArray("PhysicalSchema").optJSONObject(0).put("Table", tablesNew);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //处理Query
        JSONArray queries = schema.optJSONArray("PhysicalSchema").optJSONObject(0).optJSONArray("Query");
        JSONArray queriesNew = new JSONArray();
        int querySize = queries == null ? 0 : queries.length();
        if (querySize > 0) {
            for (int i = 0; i < querySize; i++) {
                JSONObject table = queries.optJSONObject(i);
                TableBean tableBean = new TableBean(table);
                String alias = table.optString("-alias");
                // Query elements get the same hiding, filtering and column handling as tables.
                if (tableBean.match(excludeTables)) {
                    excludeTableAlias.add(StringUtils.isEmpty(alias) ? tableBean.getTable() : alias);
                } else {
                    Map<String, String> sqls = tableRoleSqls.get(tableBean);
                    Map<String, String> cols = tableRoleCols.get(tableBean);
                    //表内部的权限控制
                    List<Set<String>> colsResult = handleTableCols(schema, table, cols, sqls, databaseMeta);
                    tableColsResult.put(alias, colsResult);
                    queriesNew.put(table);
                }
            }
            try {
                schema.optJSONArray("PhysicalSchema").optJSONObject(0).put("Query", queriesNew);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        //处理Link
        JSONArray links = schema.optJSONArray("PhysicalSchema").optJSONObject(0).optJSONArray("Link");
        int size = links == null ? 0 : links.length();
        JSONArray linksNew = new JSONArray();
        for (int i = 0; i < size; i++) {
            JSONObject link = links.optJSONObject(i);
            String source = link.optString("-source");
            String target = link.optString("-target");
            // A link survives only when neither end is hidden. A hidden target also hides the
            // source, but only for links that come later; with links A→B then B→C and C hidden,
            // A→B is kept and B→C drops.
            if (!excludeTableAlias.contains(source) && !excludeTableAlias.contains(target)) {
                linksNew.put(link);
            } else if (excludeTableAlias.contains(target)) {
                //如果target被删除,source也应该同样处理
                excludeTableAlias.add(source);
            }
        }
        // The Link array is rewritten only when at least one link was dropped.
        if (linksNew.length() < size) {
            try {
                schema.optJSONArray("PhysicalSchema").optJSONObject(0).put("Link", linksNew);
            } catch (Exception e) {
            }
        }

        Map<String, String> relations = new HashMap<>();
        // Names of shared dimensions to drop; cube dimensions and measure-group links consult it
        // by name.
        Map<String, Boolean> dimIgnoreMap = new HashMap<>();


        // 处理维度
        JSONArray dimensions = schema.optJSONArray("Dimension");
        JSONArray dimensionsNew = new JSONArray();
        int dimensionSize = dimensions == null ? 0 : dimensions.length();
        for (int i = 0; i < dimensionSize; i++) {
            JSONObject dimension = dimensions.optJSONObject(i);
            String name = dimension.optString("-name");
            String table = dimension.optString("-table");

            relations.put(name, table);
            // A dimension whose table is hidden is dropped whole.
            if (excludeTableAlias.contains(table)) {
                dimIgnoreMap.put(name, true);
            } else {
                //属性所在的表被删除时删除该属性,维度主键属性被删除则维度被删除
                String key = dimension.optString("-key");
                Set<String> removeAttrName = new HashSet<>();
                // Assumes every kept dimension has an Attributes element with an Attribute array.
                JSONArray attributes = dimension.optJSONArray("Attributes").optJSONObject(0).optJSONArray("Attribute");
                JSONArray attributesNew = new JSONArray();
                int attrSize = attributes.length();
                for (int j = 0; j < attrSize; j++) {
                    JSONObject attr = attributes.optJSONObject(j);
                    String attrTable = attr.optString("-table");
                    // Only attributes whose own -table names a hidden table are removed here;
                    // attributes without -table stay.
                    if (excludeTableAlias.contains(attrTable)) {
                        removeAttrName.add(attr.optString("-name"));
                    } else {
                        attributesNew.put(attr);
                    }
                }
                // Losing the key attribute drops the dimension.
                if (key != null && removeAttrName.contains(key)) {
                    //如果主键包含在之内,直接删除
                    dimIgnoreMap.put(name, true);
                } else {

                    int attrSizeNew = attributesNew.length();
                    // A dimension left with no attributes is dropped. When all attributes remain
                    // it is kept as is; otherwise it keeps the remaining attributes and its
                    // hierarchies are pruned.
                    if (attrSizeNew == 0) {
                        //维度配置属性均为不可显示的表时,需要移除维度
                        dimIgnoreMap.put(name, true);
                    } else if (attrSizeNew == attrSize) {
                        //所有的维度属性均可访问
                        dimensionsNew.put(dimension);
                    } else {//处理部分删除属性或维度级别
                        dimensionsNew.put(dimension);
                        try {
                            dimension.optJSONArray("Attributes").optJSONObject(0).put("Attribute", attributesNew);
                        } catch (Exception e) {

                        }
                        //维度属性删除后,如果有层级使用了该删除属性,应标记visible属性为false
                        handleHierarchies(dimension, removeAttrName, true);
                    }

                }
            }

        }
        try {
            // The Dimension array now holds only kept dimensions; dropped ones are recorded in
            // dimIgnoreMap.
            schema.put("Dimension", dimensionsNew);
        } catch (Exception e) {
        }
        // 处理Cube
        JSONArray cubes = schema.optJSONArray("Cube");
        // Assumes the schema has a Cube array.
        int cubeSize = cubes.length();
        for (int i = 0; i < cubeSize; i++) {
            JSONObject cube = cubes.optJSONObject(i);
            //维度处理
            try {
                JSONArray cubeDimensions = cube.optJSONArray("Dimensions").optJSONObject(0).optJSONArray("Dimension");
                JSONArray cubeDimensionsNew = new JSONArray();
                int cubeDimensionSize = cubeDimensions.length();
                for (int j = 0; j < cubeDimensionSize; j++) {
                    // A cube dimension is removed when its -source names a dropped shared
                    // dimension.
                    if (!Boolean.TRUE.equals(dimIgnoreMap.get(cubeDimensions.optJSONObject(j).optString("-source")))) {
                        cubeDimensionsNew.put(cubeDimensions.optJSONObject(j));
                    }
                }
                cube.optJSONArray("Dimensions").optJSONObject(0).put("Dimension", cubeDimensionsNew);

                //测量组处理
                JSONArray measureGroups = cube.optJSONArray("MeasureGroups").optJSONObject(0).optJSONArray("MeasureGroup");
                JSONArray measureGroupsNew = new JSONArray();
                int measureGroupSize = measureGroups.length();
                for (int j = 0; j < measureGroupSize; j++) {
                    JSONObject measureGroup = measureGroups.optJSONObject(j);
                    String table = measureGroup.optString("-table");
                    // A measure group on a hidden table is left out of the new array, removing its
                    // measures.
                    if (!excludeTableAlias.contains(table)) {
                        // Fact, foreign-key and no-link entries for dropped dimensions are
                        // removed, each array only when present.
                        JSONArray factLinks = measureGroup.optJSONArray("DimensionLinks").optJSONObject(0).optJSONArray("FactLink");
                        if (factLinks != null) {
                            JSONArray factLinksNew = new JSONArray();
                            int factLinkSize = factLinks.length();
                            for (int k = 0; k < factLinkSize; k++) {
                                JSONObject factLink = factLinks.optJSONObject(k);
                                String dimension = factLink.optString("-dimension");
                                if (!Boolean.TRUE.equals(dimIgnoreMap.get(dimension))) {
                                    factLinksNew.put(factLink);
                                }
                            }
                            measureGroup.optJSONArray("DimensionLinks").optJSONObject(0).put("FactLink", factLinksNew);
                        }

                        JSONArray foreignKeyLinks = measureGroup.optJSONArray("DimensionLinks").optJSONObject(0).optJSONArray
                                ("ForeignKeyLink");
                        JSONArray foreignKeyLinksNew = new JSONArray();
                        if (foreignKeyLinks != null) {
                            int foreignKeyLinkSize = foreignKeyLinks.length();
                            for (int k = 0; k < foreignKeyLinkSize; k++) {
                                JSONObject foreignKeyLink = foreignKeyLinks.optJSONObject(k);
                                String dimension = foreignKeyLink.optString("-dimension");
                                if (!Boolean.TRUE.equals(dimIgnoreMap.get(dimension))) {
                                    foreignKeyLinksNew.put(foreignKeyLink);
                                }
                            }
                            measureGroup.optJSONArray("DimensionLinks").optJSONObject(0).put("ForeignKeyLink", foreignKeyLinksNew);
                        }

                        JSONArray noLinks = measureGroup.optJSONArray("DimensionLinks").optJSONObject(0).optJSONArray("NoLink");
                        JSONArray noLinksNew = new JSONArray();
                        if (noLinks != null) {
                            int noLinkSize = noLinks.length();
                            for (int k = 0; k < noLinkSize; k++) {
                                JSONObject noLink = noLinks.optJSONObject(k);
                                String dimension = noLink.optString("-dimension");
                                if (!Boolean.TRUE.equals(dimIgnoreMap.get(dimension))) {
                                    noLinksNew.put(noLink);
                                }
                            }
                            measureGroup.optJSONArray("DimensionLinks").optJSONObject(0).put("NoLink", noLinksNew);
                        }

                        // A reference link to a dropped dimension disappears. A reference link
                        // whose via dimension was dropped becomes a NoLink entry for its own
                        // dimension.
                        JSONArray referenceLinks = measureGroup.optJSONArray("DimensionLinks").optJSONObject(0).optJSONArray
                                ("ReferenceLink");
                        JSONArray referenceLinksNew = new JSONArray();
                        if (referenceLinks != null) {
                            int referenceLinkSize = referenceLinks.length();
                            for (int k = 0; k < referenceLinkSize; k++) {
                                JSONObject referenceLink = referenceLinks.optJSONObject(k);
                                String dimension = referenceLink.optString("-dimension");
                                String viaDimension = referenceLink.optString("-viaDimension");
                                if (!Boolean.TRUE.equals(dimIgnoreMap.get(dimension))) {
                                    if (!Boolean.TRUE.equals(dimIgnoreMap.get(viaDimension))) {
                                        referenceLinksNew.put(referenceLink);
                                    } else {
                                        // The converted entry is appended to the filtered NoLink
                                        // list, or to a new list when the group had none, and that
                                        // list is set back at once.
                                        JSONObject nolink = new JSONObject();
                                        nolink.put("-dimension", dimension);
                                        noLinksNew.put(nolink);
                                        //当关联维度被删除时，关系变成noLink
                                        measureGroup.optJSONArray("DimensionLinks").optJSONObject(0).put("NoLink", noLinksNew);
                                    }
                                }

                            }
                            measureGroup.optJSONArray("DimensionLinks").optJSONObject(0).put("ReferenceLink", referenceLinksNew);
                        }


                        // Column rules come from the table that the measure group's -table names,
                        // as recorded under that alias above.
                        List<Set<String>> colsResult = tableColsResult.get(table);
                        if (colsResult != null) {
                            Set<String> colsIncludeFinal = colsResult.get(0);
                            Set<String> colsExcludeFinal = colsResult.get(1);

                            if (colsExcludeFinal == null) {
                                colsExcludeFinal = new HashSet<>();
                            }
                            if (colsIncludeFinal == null) {
                                colsIncludeFinal = new HashSet<>();
                            }
                            boolean useInclude = false;
                            // Include mode applies when included columns exist, after removing
                            // excluded ones. Example: include {amt,qty} and exclude {qty} keep
                            // only measures on amt; exclude-only {qty} drops measures on qty.
                            if (colsIncludeFinal.size() > 0) {
                                useInclude = true;
                                if (colsExcludeFinal.size() > 0) {
                                    colsIncludeFinal.removeAll(colsExcludeFinal);
                                }
                            }
                            // With both sets empty, the measures are left as they are.
                            if (colsIncludeFinal.size() > 0 || colsExcludeFinal.size() > 0) {
                                JSONArray measures = measureGroup.optJSONArray("Measures").optJSONObject(0).optJSONArray("Measure");
                                JSONArray measuresNew = new JSONArray();
                                int measureSize = measures == null ? 0 : measures.length();
                                for (int k = 0; k < measureSize; k++) {
                                    JSONObject measure = measures.optJSONObject(k);
                                    String column = measure.optString("-column");

                                    if (useInclude) {
                                        if (!colsIncludeFinal.contains(column)) {
                                            measure.put("-visible", "false");
                                        } else {
                                            measuresNew.put(measure);
                                        }
                                    } else {
                                        if (colsExcludeFinal.contains(column)) {
                                            measure.put("-visible", "false");
                                        } else {
                                            measuresNew.put(measure);
                                        }
                                    }
                                }
                                measureGroup.optJSONArray("Measures").optJSONObject(0).put("Measure", measuresNew);
                            }
                        }
                        // The measure group is kept, with its links and measures pruned.
                        measureGroupsNew.put(measureGroup);
                    }
                }
                cube.optJSONArray("MeasureGroups").optJSONObject(0).put("MeasureGroup", measureGroupsNew);
            } catch (Exception e) {
                // An exception in one cube stops that cube's remaining pruning, while later cubes
                // are still processed.
                e.printStackTrace();
            }
        }
    }


    /**
     * One auth_config row, with fields in the order of columns.
     */
    private static class AuthBean {
        private String id;
        private String name;
        private String type;
        private String dbconn;
        private String schema;
        private String tbname;
        private String cols;
        private String rows;
        private String sql;
        private String enable;
        private String visible;
        private String editable;

        public AuthBean() {
        }

        /**
         * Requires at least twelve cells, each a String or null, in the order of columns; any
         * other cell type throws ClassCastException.
         */
        public AuthBean(Object[] row) {
            this.id = (String) row[0];
            this.name = (String) row[1];
            this.type = (String) row[2];
            this.dbconn = (String) row[3];
            this.schema = (String) row[4];
            this.tbname = (String) row[5];
            this.cols = (String) row[6];
            this.rows = (String) row[7];
            this.sql = (String) row[8];
            this.enable = (String) row[9];
            this.visible = (String) row[10];
            this.editable = (String) row[11];
        }

        /**
         * 配置文件对象,当前角色数据源的schema为空,或配置的schema为空或匹配时,表名一致即表示同一个表
         *
         * @param tableBean
         * @return
         */
        public boolean match(TableBean tableBean) {
            // Same wildcard rule as TableBean.match; tbname must be non-null.
            return (StringUtils.isEmpty(tableBean.getSchema()) || StringUtils.isEmpty(this.schema) || this.schema.equals(tableBean.getSchema())) &&
                    this.tbname.equals(tableBean.getTable());
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        /**
         * Type "0" gives a USER_ key and any other type a ROLE_ key, with editable appended; type
         * "1", name "sales" and editable "0" give "ROLE_sales_0". Rows sharing this key are merged
         * as one role, and different keys are combined as separate roles.
         */
        public String getRole() {
            String role = "0".equals(this.type) ? "USER_" + this.name : "ROLE_" + this.name;
            return role + "_" + this.editable;
        }

        public String getDbconn() {
            return dbconn;
        }

        public void setDbconn(String dbconn) {
            this.dbconn = dbconn;
        }

        public String getSchema() {
            return schema;
        }

        public void setSchema(String schema) {
            this.schema = schema;
        }

        public String getTbname() {
            return tbname;
        }

        public void setTbname(String tbname) {
            this.tbname = tbname;
        }

        public String getCols() {
            return cols;
        }

        public void setCols(String cols) {
            this.cols = cols;
        }

        public String getRows() {
            return rows;
        }

        public void setRows(String rows) {
            this.rows = rows;
        }

        public String getSql() {
            return sql;
        }

        public void setSql(String sql) {
            this.sql = sql;
        }

        public String getEnable() {
            return enable;
        }

        public void setEnable(String enable) {
            this.enable = enable;
        }

        public String getVisible() {
            return visible;
        }

        public void setVisible(String visible) {
            this.visible = visible;
        }
    }
}
