/*
 * Builds SQL fragments quoted for the dialect of a DatabaseMeta: a table and schema filter, column
 * lists, joined where clauses, equality or IN suffixes, and placeholder substitution. All methods
 * are static and keep no state.
 */
package com.dallerix.modeler.datasource.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.pentaho.di.core.database.DatabaseMeta;

public class SqlUtil {

    /**
     * Uses "-name", or "-alias" when that is empty; a missing "-schema" reads as an empty string,
     * which gives the schema-less condition.
     */
    public static String genSqlCondition(JSONObject table, DatabaseMeta databaseMeta) {
        String tableName = table.optString("-name");
        String schemaName = table.optString("-schema");
        if (StringUtils.isEmpty(tableName)) {
            tableName = table.optString("-alias");
        }
        return genSqlCondition(schemaName, tableName, databaseMeta);
    }

    /**
     * Example: schema "s" and table "t" give (tbname='t' and schema='s') with both column names
     * quoted by the dialect; a null or empty schema drops the schema test.
     */
    public static String genSqlCondition(String schemaName, String tableName, DatabaseMeta databaseMeta) {
        StringBuilder result = new StringBuilder("(");
        // single quotes inside the literals are doubled so the values cannot break out of the string
        String quotedTable = String.valueOf(tableName).replace("'", "''");
        if (schemaName == null || "".equals(schemaName)) {
            result.append(databaseMeta.quoteField("tbname")).append("=").append("'").append(quotedTable).append("'");
        } else {
            result.append(databaseMeta.quoteField("tbname")).append("=").append("'").append(quotedTable).append("'")
                .append(" and ").append(databaseMeta.quoteField("schema")).append("=")
                .append("'").append(schemaName.replace("'", "''")).append("'");
        }
        result.append(")");
        return result.toString();
    }

    /**
     * Joins quoted identifiers with commas and no spaces; arr must hold at least one element
     * because the last one is read unconditionally.
     */
    public static String concat(String[] arr, DatabaseMeta databaseMeta) {
        StringBuilder sb = new StringBuilder(arr.length * 2);
        int offset = arr.length - 1;
        for (int i = 0; i < offset; i++) {
            sb.append(databaseMeta.quoteField(arr[i])).append(",");
        }
        sb.append(databaseMeta.quoteField(arr[offset]));
        return sb.toString();
    }

    /**
     * Null or empty input returns null; one clause comes back bare, while two or more are joined
     * and wrapped in parentheses, e.g. a=1 and b=2 joined with " and " give (a=1 and b=2).
     */
    public static String concatWhereSqls(Collection<String> sqls, String concat) {
        if (sqls == null) {
            return null;
        }
        List<String> sqlList = new ArrayList<>(sqls);
        StringBuilder sb = new StringBuilder();
        int offset = sqls.size() - 1;
        if (offset == -1) {
            return null;
        }
        for (int i = 0; i < offset; i++) {
            sb.append(sqlList.get(i)).append(concat);
        }
        sb.append(sqlList.get(offset));
        if (offset >= 1) {
            sb.insert(0, "(");
            sb.append(")");
        }
        return sb.toString();
    }

    /**
     * Gives an empty string for null or empty input, ='x' for one value and in ('x','y') for
     * several, each value quoted as a dialect string literal.
     */
    public static String concatMatchSqls(Collection<String> values, DatabaseMeta databaseMeta) {
        if (values == null) {
            return "";
        }
        int size = values.size();
        if (size == 0) {
            return "";
        } else if (size == 1) {
            Iterator<String> it = values.iterator();
            StringBuilder sb = new StringBuilder();
            while (it.hasNext()) {
                sb.append("=").append(databaseMeta.quoteSQLString(it.next()));
            }
            return sb.toString();
        } else {
            Iterator<String> it = values.iterator();
            StringBuilder sb = new StringBuilder();
            sb.append(" in (");
            while (it.hasNext()) {
                sb.append(databaseMeta.quoteSQLString(it.next())).append(",");
            }
            sb.deleteCharAt(sb.length() - 1);
            sb.append(")");
            return sb.toString();
        }
    }

    /**
     * 简单脚本替换
     */
    public static String transSql(String sql, DatabaseMeta databaseMeta) {
        // ${FQ} in any letter case becomes the dialect's opening identifier quote and ${TQ}
        // becomes a single quote; quoteReplacement stops a $ or backslash in the replacement from
        // being read as a group reference.
        sql = sql.replaceAll("(?i)\\$\\{FQ\\}", Matcher.quoteReplacement(databaseMeta.getStartQuote()));
        sql = sql.replaceAll("(?i)\\$\\{TQ\\}", Matcher.quoteReplacement("'"));
        return sql;
    }

}
