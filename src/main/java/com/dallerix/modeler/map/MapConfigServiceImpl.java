/*
 * Stores map coordinates (name, longitude, latitude) for each engine in the gis_config table,
 * reached through the configuration connection. Every operation follows the same path: fetch the
 * connection, derive a DatabaseMeta, open a Kettle Database, run one prepared statement, then
 * disconnect in a finally block. Each method returns a JSONObject with success, code and, on
 * failure, msg. The codes are 400 for an empty request list, 404 when the connection cannot be
 * fetched, 500 for other failures and 200 otherwise. The two read methods also return data, an
 * array of [name, longitude, latitude] string rows.
 */
package com.dallerix.modeler.map;

import com.dallerix.modeler.MapConfigResource;
import com.dallerix.modeler.datasource.utils.SqlUtil;
import com.dallerix.modeler.datasource.wizard.service.ConnectionServiceException;
import com.dallerix.modeler.datasource.wizard.service.impl.ConnectionServiceImpl;
import com.dallerix.modeler.datasource.wizard.service.impl.MultitableDatasourceService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.pentaho.database.model.IDatabaseConnection;
import org.pentaho.di.core.database.Database;
import org.pentaho.di.core.database.DatabaseMeta;

public class MapConfigServiceImpl extends MapConfigService {

    private static final String TABLE_NAME = "gis_config";

    /**
     * The order here fixes both the SELECT list and the position of each value inside every
     * returned row array, so reordering it changes the JSON layout seen by callers.
     */
    private static final String[] COLUMNS = new String[]{"name", "longitude", "latitude"};

    @Override
    public JSONObject innerUpdateBatch(String engine, String json) {
        // 处理数据新增与更新
        JSONObject result = new JSONObject();
        // 数据校验
        List<MapConfigResource.MapConfig> list = json2List(json);
        // A null or empty list from json2List stops the call with 400 before any connection is
        // fetched, so nothing is written.
        if (list == null || list.size() == 0) {
            try {
                result.put("success", false);
                result.put("code", 400);
                result.put("msg", "invalid parameter");
            } catch (Exception e1) {
                // NOOP
            }
            return result;
        }
        try {
            // A ConnectionServiceException from here skips the inner block entirely and is
            // reported as 404 by the outer catch.
            IDatabaseConnection databaseConnection = ConnectionServiceImpl.fetchConfigConnection();
            MultitableDatasourceService ds = new MultitableDatasourceService();
            DatabaseMeta databaseMeta = ds.getDatabaseMeta(databaseConnection);
            // quoteField quotes the table name for the database's dialect, but the column names
            // below are written with literal double quotes, so the SQL only works where
            // double-quoted identifiers are accepted.
            String table = databaseMeta.quoteField(TABLE_NAME);
            // Upsert: ON CONFLICT needs a unique constraint or index on (engine, name). For
            // example, sending name "A" with new coordinates for an engine that already has "A"
            // overwrites only its longitude and latitude, while a new name inserts a row.
            String sql = "insert into " + table + " (\"engine\",\"name\",\"longitude\",\"latitude\")\n" +
                    "values (?,?,?,?)\n" +
                    "on conflict (\"engine\",\"name\")\n" +
                    "do \n" +
                    "  update\n" +
                    "     set \"longitude\" = EXCLUDED.\"longitude\",\n" +
                    "         \"latitude\" = EXCLUDED.\"latitude\"";
            Database database = new Database(null, databaseMeta);
            PreparedStatement ps = null;
            try {
                database.connect();
                ps = database.prepareSQL(sql);
                // Every batched statement binds the same engine, so one call can only touch a
                // single engine's rows; N list items become N statements sent together by
                // executeBatch.
                for (MapConfigResource.MapConfig mapConfig : list) {
                    ps.setString(1, engine);
                    ps.setString(2, mapConfig.getName());
                    ps.setString(3, mapConfig.getLongitude());
                    ps.setString(4, mapConfig.getLatitude());
                    ps.addBatch();
                }
                ps.executeBatch();
                try {
                    result.put("success", true);
                    result.put("code", 200);
                } catch (Exception e) {
                    // ingore
                }
            } catch (Exception e) {
                try {
                    result.put("success", false);
                    result.put("code", 500);
                    result.put("msg", e.getMessage());
                } catch (Exception e1) {
                    // ignore
                }
                e.printStackTrace();
            } finally {
                ps = null;
                // disconnect runs on both success and failure, so the connection opened at connect
                // is released whatever the batch did.
                database.disconnect();
            }
        } catch (ConnectionServiceException e) {
            try {
                result.put("success", false);
                result.put("code", 404);
                result.put("msg", "CONNECTION NOT FOUND:" + e.getMessage());
            } catch (Exception e1) {
                // ignore
            }
        } catch (Exception e) {
            try {
                result.put("success", false);
                result.put("code", 500);
                result.put("msg", e.getMessage());
            } catch (Exception e1) {
                // ignore
            }
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Deletes rows by (engine, name); the longitude and latitude of each request item are ignored.
     * Names that do not exist delete nothing and the call still reports 200.
     */
    @Override
    public JSONObject innerDeleteBatch(String engine, String json) {
        JSONObject result = new JSONObject();
        // 数据校验
        List<MapConfigResource.MapConfig> list = json2List(json);
        if (list == null || list.size() == 0) {
            try {
                result.put("success", false);
                result.put("code", 400);
                result.put("msg", "invalid parameter");
            } catch (Exception e1) {
                // NOOP
            }
            return result;
        }
        try {
            IDatabaseConnection databaseConnection = ConnectionServiceImpl.fetchConfigConnection();
            MultitableDatasourceService ds = new MultitableDatasourceService();
            DatabaseMeta databaseMeta = ds.getDatabaseMeta(databaseConnection);
            String table = databaseMeta.quoteField(TABLE_NAME);
            // Each list item becomes one DELETE in the batch, so a request of three names sends
            // three statements.
            String sql = "delete from " + table + " where \"engine\" = ? and \"name\" = ?";
            Database database = new Database(null, databaseMeta);
            PreparedStatement ps = null;
            try {
                database.connect();
                ps = database.prepareSQL(sql);
                for (MapConfigResource.MapConfig mapConfig : list) {
                    ps.setString(1, engine);
                    ps.setString(2, mapConfig.getName());
                    ps.addBatch();
                }
                ps.executeBatch();
                try {
                    result.put("success", true);
                    result.put("code", 200);
                } catch (Exception e) {
                    // ingore
                }
            } catch (Exception e) {
                try {
                    result.put("success", false);
                    result.put("code", 500);
                    result.put("msg", e.getMessage());
                } catch (Exception e1) {
                    // ignore
                }
                e.printStackTrace();
            } finally {
                ps = null;
                database.disconnect();
            }
        } catch (ConnectionServiceException e) {
            try {
                result.put("success", false);
                result.put("code", 404);
                result.put("msg", "CONNECTION NOT FOUND:" + e.getMessage());
            } catch (Exception e1) {
                // ignore
            }
        } catch (Exception e) {
            try {
                result.put("success", false);
                result.put("code", 500);
                result.put("msg", e.getMessage());
            } catch (Exception e1) {
                // ignore
            }
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Removes every row of the given engine with a single statement. It takes no list, so there is
     * no 400 case, and an engine with no rows still yields 200.
     */
    @Override
    public JSONObject innerEmpty(String engine) {
        JSONObject result = new JSONObject();
        try {
            IDatabaseConnection databaseConnection = ConnectionServiceImpl.fetchConfigConnection();
            MultitableDatasourceService ds = new MultitableDatasourceService();
            DatabaseMeta databaseMeta = ds.getDatabaseMeta(databaseConnection);
            String table = databaseMeta.quoteField(TABLE_NAME);
            String sql = "DELETE FROM " + table + " where \"engine\" = ? ";
            Database database = new Database(null, databaseMeta);
            PreparedStatement ps = null;
            try {
                database.connect();
                ps = database.prepareSQL(sql);
                ps.setString(1, engine);
                ps.execute();
                try {
                    result.put("success", true);
                    result.put("code", 200);
                } catch (Exception e) {
                    // ingore
                }
            } catch (Exception e) {
                try {
                    result.put("success", false);
                    result.put("code", 500);
                    result.put("msg", e.getMessage());
                } catch (Exception e1) {
                    // ignore
                }
                e.printStackTrace();
            } finally {
                ps = null;
                database.disconnect();
            }
        } catch (ConnectionServiceException e) {
            try {
                result.put("success", false);
                result.put("code", 404);
                result.put("msg", "CONNECTION NOT FOUND:" + e.getMessage());
            } catch (Exception e1) {
                // ignore
            }
        } catch (Exception e) {
            try {
                result.put("success", false);
                result.put("code", 500);
                result.put("msg", e.getMessage());
            } catch (Exception e1) {
                // ignore
            }
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the stored rows whose names appear in the request, for one engine. Only getName of
     * each request item is used.
     */
    @Override
    public JSONObject innerQueryBatch(String engine, String json) {
        JSONObject result = new JSONObject();
        JSONArray data = new JSONArray();
        try {
            // data goes into the result before anything else, and rows are added to the same array
            // later, so even a 400 or 500 response carries a data array, empty in those cases.
            result.put("data", data);
        } catch (Exception e1) {
            // ignore
        }
        // 数据校验
        List<MapConfigResource.MapConfig> list = json2List(json);
        // len drives both the empty check and the number of IN placeholders built below.
        int len = list == null ? 0 : list.size();
        if (len == 0) {
            try {
                result.put("success", false);
                result.put("code", 400);
                result.put("msg", "invalid parameter");
            } catch (Exception e1) {
                // NOOP
            }
            return result;
        }
        try {
            IDatabaseConnection databaseConnection = ConnectionServiceImpl.fetchConfigConnection();
            MultitableDatasourceService ds = new MultitableDatasourceService();
            DatabaseMeta databaseMeta = ds.getDatabaseMeta(databaseConnection);
            String table = databaseMeta.quoteField(TABLE_NAME);
            StringBuilder sql = new StringBuilder("select ");
            // Builds one placeholder per request item. With len = 3 the clause ends in "name" in
            // (?,?,?); the engine takes index 1 and the names take indexes 2 to 4.
            sql.append(SqlUtil.concat(COLUMNS, databaseMeta)).append(" from ").append(table).append(" where \"engine\" = ? and \"name\" in (?");
            for (int i = 1; i < len; i++) {
                sql.append(",?");
            }
            sql.append(")");
            Database database = new Database(null, databaseMeta);
            PreparedStatement ps = null;
            try {
                database.connect();
                ps = database.prepareSQL(sql.toString());
                int index = 1;
                ps.setString(index++, engine);
                for (MapConfigResource.MapConfig mapConfig : list) {
                    ps.setString(index++, mapConfig.getName());
                }
                // No ORDER BY is used, so rows come back in database order rather than request
                // order. Names that are not stored produce no row, and a name repeated in the
                // request still matches its row once.
                ResultSet resultSet = ps.executeQuery();
                // 组装JSON
                int columnCount = COLUMNS.length;
                String value = "";
                while (resultSet.next()) {
                    JSONArray row = new JSONArray();
                    for (int i = 0; i < columnCount; i++) {
                        // Values are read by column label, matching the names in COLUMNS.
                        value = resultSet.getString(COLUMNS[i]);
                        // SQL NULL becomes an empty string, so every row always has exactly
                        // COLUMNS.length string entries.
                        if (value == null) {
                            row.put("");
                        } else {
                            row.put(value);
                        }
                    }
                    data.put(row);
                }
                // These puts sit inside the try, so a JSON failure here is reported as 500 rather
                // than ignored.
                result.put("success", true);
                result.put("code", 200);
            } catch (Exception e) {
                try {
                    result.put("success", false);
                    result.put("code", 500);
                    result.put("msg", e.getMessage());
                } catch (Exception e1) {
                    // ignore
                }
                e.printStackTrace();
            } finally {
                ps = null;
                database.disconnect();
            }
        } catch (ConnectionServiceException e) {
            try {
                result.put("success", false);
                result.put("code", 404);
                result.put("msg", "CONNECTION NOT FOUND:" + e.getMessage());
            } catch (Exception e1) {
                // ignore
            }
        } catch (Exception e) {
            try {
                result.put("success", false);
                result.put("code", 500);
                result.put("msg", e.getMessage());
            } catch (Exception e1) {
                // ignore
            }
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Lists the rows of an engine, optionally filtered by a name substring, in the same row format
     * as innerQueryBatch.
     */
    @Override
    public JSONObject innerSearch(String engine, String key) {
        JSONObject result = new JSONObject();
        JSONArray data = new JSONArray();
        try {
            result.put("data", data);
        } catch (Exception e1) {
            // ignore
        }
        try {
            IDatabaseConnection databaseConnection = ConnectionServiceImpl.fetchConfigConnection();
            MultitableDatasourceService ds = new MultitableDatasourceService();
            DatabaseMeta databaseMeta = ds.getDatabaseMeta(databaseConnection);
            String table = databaseMeta.quoteField(TABLE_NAME);
            StringBuilder sql = new StringBuilder("select ");
            sql.append(SqlUtil.concat(COLUMNS, databaseMeta)).append(" from ").append(table).append(" where \"engine\" = ? ");
            // A null or empty key adds no name filter and returns every row of the engine.
            if (StringUtils.isNotEmpty(key)) {
                sql.append(" and \"name\" like ?");
            }
            Database database = new Database(null, databaseMeta);
            PreparedStatement ps = null;
            try {
                database.connect();
                ps = database.prepareSQL(sql.toString());
                ps.setString(1, engine);
                if (StringUtils.isNotEmpty(key)) {
                    // The key is wrapped in % on both sides for a contains match, so key "ab"
                    // matches "xaby". Any % or _ inside the key is passed through unescaped and
                    // acts as a LIKE wildcard. This binding must follow the same condition as the
                    // clause added above, or the parameter count will not match the SQL.
                    ps.setString(2, "%" + key + "%");
                }
                ResultSet resultSet = ps.executeQuery();
                // 组装JSON
                int columnCount = COLUMNS.length;
                String value = "";
                while (resultSet.next()) {
                    JSONArray row = new JSONArray();
                    for (int i = 0; i < columnCount; i++) {
                        value = resultSet.getString(COLUMNS[i]);
                        if (value == null) {
                            row.put("");
                        } else {
                            row.put(value);
                        }
                    }
                    data.put(row);
                }
                result.put("success", true);
                result.put("code", 200);
            } catch (Exception e) {
                try {
                    result.put("success", false);
                    result.put("code", 500);
                    result.put("msg", e.getMessage());
                } catch (Exception e1) {
                    // ignore
                }
                e.printStackTrace();
            } finally {
                ps = null;
                database.disconnect();
            }
        } catch (ConnectionServiceException e) {
            try {
                result.put("success", false);
                result.put("code", 404);
                result.put("msg", "CONNECTION NOT FOUND:" + e.getMessage());
            } catch (Exception e1) {
                // ignore
            }
        } catch (Exception e) {
            try {
                result.put("success", false);
                result.put("code", 500);
                result.put("msg", e.getMessage());
            } catch (Exception e1) {
                // ignore
            }
            e.printStackTrace();
        }
        return result;
    }
}
