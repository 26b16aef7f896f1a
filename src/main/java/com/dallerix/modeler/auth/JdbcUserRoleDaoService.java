/*
 * Reads and assigns user roles, using the granted_authorities table in the configured database
 * when a users table can be queried there, and the platform's user role service otherwise.
 * getRolesForUser probes for that table and stores the result in the isJdbc field.
 * assignRolesToUser reads that field and does not probe again, so it takes the database path only
 * after a getRolesForUser call has found the table. Failures are printed and not rethrown.
 */
package com.dallerix.modeler.auth;

import com.dallerix.modeler.datasource.wizard.service.ConnectionServiceException;
import com.dallerix.modeler.datasource.wizard.service.DatasourceServiceException;
import com.dallerix.modeler.datasource.wizard.service.impl.ConnectionServiceImpl;
import com.dallerix.modeler.datasource.wizard.service.impl.MultitableDatasourceService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.pentaho.database.model.IDatabaseConnection;
import org.pentaho.di.core.RowMetaAndData;
import org.pentaho.di.core.row.ValueMeta;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.platform.web.http.api.resources.RoleListWrapper;
import org.pentaho.platform.web.http.api.resources.services.UserRoleDaoService;
import org.springframework.util.CollectionUtils;

public class JdbcUserRoleDaoService {

  /**
   * Fallback used when no users table is found.
   */
  private UserRoleDaoService userRoleDaoService = new UserRoleDaoService();
  private String tableName = "users";
  /**
   * Set only by getRolesForUser. It stays false until that call runs, so an earlier
   * assignRolesToUser goes to the platform service.
   */
  private boolean isJdbc = false;

  /**
   * 确定是否使用 JDBC 用户表
   *
   */
  private boolean isJdbc(IDatabaseConnection conn) {
    return getTableExists(tableName, conn);
  }

  /**
   * 检查表是否存在
   *
   */
  private boolean getTableExists(String tableName, IDatabaseConnection connection) {
    // Any failure of this query counts as "table missing", including connection errors. The table
    // name is joined into the SQL as is.
    String sql = "SELECT 1 FROM " + tableName;
    try {
      MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
      multitableDatasourceService.execSql(sql, connection);
      return true;
    } catch(Exception ex) {
      return false;
    }
  }

  /**
   * 转义 SQL 字符串字面量中的单引号
   *
   */
  private static String escapeSql(String value) {
    // Doubles each single quote so that a value stays inside its quoted literal: it's becomes
    // it''s. Null stays null.
    return value == null ? null : value.replace("'", "''");
  }

  /**
   * 合并角色成为字符串
   *
   */
  public String concatRoles(List<String> roles) {
    // Every role is followed by a tab, including the last one: [Admin, Power] gives
    // "Admin\tPower\t", and an empty list gives "".
    StringBuilder s = new StringBuilder();
    for (String r : roles) {
      s.append(r);
      s.append("\t");
    }
    return s.toString();
  }

  /**
   * 获取用户的角色
   *
   */
  public RoleListWrapper getRolesForUser(String user) {
    RoleListWrapper roleListWrapper = null;
    try {
      IDatabaseConnection conn = ConnectionServiceImpl.fetchConfigConnection();
      // The table probe runs on each call and overwrites the shared flag that assignRolesToUser
      // reads.
      isJdbc = isJdbc(conn);
      if (isJdbc) {
        roleListWrapper = new RoleListWrapper();
        MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
        // Each returned row holds one authority, for example Admin, taken from its first column.
        List<Object[]> rows = multitableDatasourceService.getSqlRows("SELECT authority FROM granted_authorities WHERE username='" + escapeSql(user) + "'", conn, 0);
        List<String> roles = new ArrayList<>();
        for (Object[] row : rows) {
          // String.valueOf turns a null column into the text "null" instead of throwing.
          roles.add(String.valueOf(row[0]));
        }
        roleListWrapper.setRoles(roles);
      } else {
        roleListWrapper = userRoleDaoService.getRolesForUser(user);
      }
    } catch (ConnectionServiceException | DatasourceServiceException e) {
      // On a connection or datasource error the stack trace is printed and the method returns
      // null. If the database path had already started, it returns a wrapper with no roles set.
      e.printStackTrace();
    }
    return roleListWrapper;
  }

  /**
   * 分配角色给用户
   *
   */
  public void assignRolesToUser(String userName, List<String> roles) {
    try {
      // Uses the flag from the most recent getRolesForUser call and does not check for the table
      // here.
      if (isJdbc) {
        MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
        for (String role : roles) {
          // A new config connection is fetched for every role.
          IDatabaseConnection connection = ConnectionServiceImpl.fetchConfigConnection();
          Timestamp curTime = new Timestamp(System.currentTimeMillis());
          // Checks for an existing username and authority pair so that a role the user already has
          // is not inserted again. Roles repeated in the list are caught the same way, because
          // each insert happens before the next check.
          List<Object[]> rows = multitableDatasourceService.getSqlRows("SELECT authority FROM granted_authorities WHERE username='" + escapeSql(userName) + "' AND authority ='" + escapeSql(role) + "'", connection, 0);
          if (CollectionUtils.isEmpty(rows)) {
            RowMetaAndData table = new RowMetaAndData();
            table.addValue(new ValueMeta("username", ValueMetaInterface.TYPE_STRING), userName);
            table.addValue(new ValueMeta("authority", ValueMetaInterface.TYPE_STRING), role);
            // The timestamp goes into a column declared as string-typed metadata.
            table.addValue(new ValueMeta("load_date", ValueMetaInterface.TYPE_STRING), curTime);
            multitableDatasourceService.insertRow(table, "granted_authorities", connection);
          }
        }
      } else {
        // The platform service takes the roles as a single tab-joined string.
        userRoleDaoService.assignRolesToUser(userName, concatRoles(roles));
      }
    } catch (ConnectionServiceException | JSONException | DatasourceServiceException e) {
      e.printStackTrace();
    }
  }
}
