/*
 * Loads the rows of an uploaded spreadsheet or CSV file into database tables, or collects them as
 * a preview without touching the database. process() opens a connection, picks a reader by file
 * extension and hands it this object; the reader then calls getOneRow for each row of each sheet,
 * in order. The header row fixes the column names, the first data row prepares the table and its
 * insert statement, and later rows are bound and sent in batches. Column types are inferred from
 * the cell text while loading and applied with ALTER statements after all rows are in. analysis()
 * instead has the reader call getAnalysisRow and returns the gathered rows as JSON.
 */
package com.dallerix.modeler;

import com.dallerix.modeler.datasource.utils.excel.CsvReader;
import com.dallerix.modeler.datasource.utils.excel.Excel2003Reader;
import com.dallerix.modeler.datasource.utils.excel.Excel2007Reader;
import com.dallerix.modeler.datasource.utils.excel.IRowReader;
import com.dallerix.modeler.datasource.wizard.service.DatasourceServiceException;
import com.dallerix.modeler.datasource.wizard.service.impl.MultitableDatasourceService;
import com.dallerix.modeler.metadata.service.DatabaseService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pentaho.database.model.IDatabaseConnection;
import org.pentaho.di.core.database.DatabaseInterface;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.database.MySQLDatabaseMeta;
import org.pentaho.di.core.database.OracleDatabaseMeta;
import org.pentaho.di.core.database.PostgreSQLDatabaseMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaBase;

public class UploadRowReader implements IRowReader {
    /**
     * Extra column added to every created table and insert statement; each row carries the current
     * batch value, so a failed load can be undone with one DELETE on this column.
     */
    public static String BATCH_FIELD = "_sys_batch";
    /**
     * gainType tries DATETIME_FORMATS first, then these, then TIME_FORMATS, and reports only the
     * category of the first pattern that parses, so order inside this list does not change the
     * result.
     */
    public static final List<String> DATE_FORMATS = Arrays.asList("yyyy-MM-dd", "yyyy/MM/dd", "MM-dd-yyyy",
            "dd/MM/yyyy", "dd-MM-yyyy", "MM/dd/yyyy", "dd MMM yyyy", "dd MMMM yyyy",
            "MM/dd/yy", "MM-dd-yy", "dd/MM/yy", "dd-MM-yy");

    public static final List<String> TIME_FORMATS = Arrays.asList("HH:mm:ss", "HH:mm");

    /**
     * Patterns with seconds come before those without; both groups give the same DATETIME
     * category.
     */
    public static final List<String> DATETIME_FORMATS = Arrays.asList("yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss",
            "yyyyMMdd HHmmss", "dd-MM-yyyy HH:mm:ss",
            "MM/dd/yyyy HH:mm:ss",
            "dd MMM yyyy HH:mm:ss", "dd MMMM yyyy HH:mm:ss",
            "dd-MM-yy HH:mm:ss",
            "MM/dd/yy HH:mm:ss",
            //没有到秒
            "yyyy-MM-dd HH:mm", "yyyyMMdd HHmm",
            "dd-MM-yy HH:mm", "dd-MM-yyyy HH:mm",
            "MM/dd/yy HH:mm", "MM/dd/yyyy HH:mm",
            "yyyy/MM/dd HH:mm",
            "dd MMM yyyy HH:mm", "dd MMMM yyyy HH:mm");
    /**
     * Union of all three lists, used only to build one formatter per pattern in SDFS.
     */
    public static final List<String> DATETIME_FORMATS_ALL = new ArrayList<String>();
    static {
        DATETIME_FORMATS_ALL.addAll(DATETIME_FORMATS);
        DATETIME_FORMATS_ALL.addAll(DATE_FORMATS);
        DATETIME_FORMATS_ALL.addAll(TIME_FORMATS);
    }

    // 每种格式一个非宽松解析器
    private static Map<String, SimpleDateFormat> SDFS = new HashMap<String, SimpleDateFormat>();
    static {
        // Non-lenient parsing rejects out-of-range fields instead of rolling them over, so
        // "2020-13-01" fails with yyyy-MM-dd rather than becoming a January date of the next year.
        for (String format : DATETIME_FORMATS_ALL) {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            sdf.setLenient(false);
            SDFS.put(format, sdf);
        }
    }

    /**
     * Schema that qualifies every table name in generated SQL.
     */
    private String schema;
    private byte[] inputData;
    private String fullFilename = "";
    /**
     * Value written into BATCH_FIELD for every inserted row and used to delete this upload's rows
     * on failure.
     */
    private String batch = "";
    private String timezone = "";
    private String locale = "";
    JSONObject configs;
    /**
     * Receives the final status of process() and answers isTableExists.
     */
    UploadDatasetResource service;
    /**
     * Used for DDL, TRUNCATE, DROP and cleanup DELETE through MultitableDatasourceService, while
     * the database field below serves the prepared inserts and metadata reads.
     */
    IDatabaseConnection conn;
    DatabaseMeta databaseMeta;
    /**
     * Set only by the analysis constructor and exposed through getMaxSize.
     */
    private int maxSize;

    /**
     * Created and connected in process(); getOneRow, fetchFieldsType and alterFieldType use it, so
     * they only work while process() is running.
     */
    private DatabaseService database;

    /**
     * One insert statement per table name, created on that table's first data row and flushed and
     * closed by process().
     */
    private Map<String, PreparedStatement> pss = new HashMap<String, PreparedStatement>();
    /**
     * Column names of the current sheet; data rows are bound by position against this list.
     */
    private List<String> head = new ArrayList<String>();
    private int fieldSize = 0;
    /**
     * Column definitions, with inferred types, for tables this reader created in this run; tables
     * that already existed have no entry and get no type inference.
     */
    private JSONObject tableDefs = new JSONObject();
    // 表类型
    private JSONObject tableDbDefs = new JSONObject();
    //导入数量
    private JSONObject count = new JSONObject();
    //数据分析
    private JSONObject analysisDatas = new JSONObject();
    //分析Sheet顺序
    private JSONArray analysisTables = new JSONArray();

    /**
     * Constructor for loading with process(); maxSize stays 0.
     */
    public UploadRowReader(IDatabaseConnection conn, DatabaseMeta databaseMeta, String schema, String fullFilename,
                           String batch, JSONObject configs, byte[] inputData, UploadDatasetResource service, String timezone,
                           String locale) {
        super();
        this.conn = conn;
        this.databaseMeta = databaseMeta;
        this.schema = schema;
        this.fullFilename = fullFilename;
        this.batch = batch;
        this.timezone = timezone;
        this.locale = locale;
        this.configs = configs;
        this.inputData = inputData;
        this.service = service;
    }

    /**
     * Constructor for analysis(); connection, metadata and service stay null, which process() and
     * isTableExists need.
     */
    public UploadRowReader(byte[] inputData, String fullFilename, JSONObject configs, int maxSize) {
        super();
        this.inputData = inputData;
        this.fullFilename = fullFilename;
        this.configs = configs;
        this.maxSize = maxSize;
    }

    /**
     * Trims the cell at index i; a null cell stays null. The index must be below the list size.
     */
    private String preparedData(List<String> rowlist, final int i) {
        String v = rowlist.get(i);

        if (v != null) {
            v = v.trim();
        }
        return v;
    }

    /**
     * Rows with curRow below headLine match neither branch and are ignored. The header row
     * rebuilds head; every later row is inserted, and the first row after the header also sets up
     * the table.
     */
    @Override
    public void getOneRow(int headLine, boolean append, boolean truncate, boolean exist, String tableName,
                          int curRow, List<String> rowlist) {
        //处理表头
        if (headLine == curRow) {
            // The header width fixes fieldSize for the sheet: longer data rows lose their extra
            // cells and shorter ones get NULL for the missing ones.
            fieldSize = rowlist.size();
            head = new ArrayList<String>(fieldSize);

            // Blank headers are numbered on their own counter, not by position: headers "", "a",
            // "" become Column1, a, Column2.
            int autoIndex = 1;
            for (int j = 0; j < fieldSize; j++) {
                String h = preparedData(rowlist, j);
                // 为空则重命名
                if (h == null || "".equals(h)) {
                    h = "Column" + (autoIndex++);
                } else {
                    // 去掉/t/n/r
                    h = h.trim().replaceAll("[\\t\\n\\r]", "");
                }
                // A repeated name gets the first free suffix: headers a, a, a become a, a_1, a_2,
                // the third one skipping a_1 in the while loop.
                String hraw = h;
                // 重复则重命名
                if (head.contains(h)) {
                    int copy = 1;
                    h = hraw + "_" + (copy++);
                    while (head.contains(h)) {
                        h = hraw + "_" + (copy++);
                    }
                }
                head.add(h);
            }
        } else if (headLine < curRow) {
            // Non-null only for a table this reader created earlier in this run.
            JSONArray tableDef = tableDefs.optJSONArray(tableName);
            //无表头 第一行数据
            if (curRow == 0) {
                fieldSize = rowlist.size();
                head = new ArrayList<String>(fieldSize);
                for (int j = 0; j < fieldSize; j++) {
                    head.add("Column" + (j + 1));
                }
            }
            if (curRow == headLine + 1) {//以headLine+1为界，而不是headLine表头为界
                //追加不需要执行
                if (!append) {
                    // Append mode keeps the table and its rows. Otherwise an existing table is
                    // truncated, keeping its column types, or dropped and treated as absent so it
                    // is created again below.
                    if (exist) {
                        if (truncate) {
                            truncateTable(tableName);
                        } else {
                            dropTable(tableName);
                            exist = false;//准备创建
                        }
                    }
                }
                //判定表是否需要创建
                if (!exist && tableDef == null) {
                    tableDef = new JSONArray();
                    try {
                        tableDefs.put(tableName, tableDef);
                    } catch (JSONException e) {
                    }

                    // Each definition holds only a name at this point; with no type, getDDL builds
                    // every column as a string column, and the inferred types are applied later by
                    // alterFieldType.
                    for (int j = 0; j < fieldSize; j++) {
                        JSONObject def = new JSONObject();
                        try {
                            def.put("name", head.get(j));
                            tableDef.put(j, def);
                        } catch (JSONException e) {
                        }
                    }

                    createTable(tableDef, tableName);
                }
                //初始化插入语句
                loadData(tableName);
                String insertSql = gainInsertPreparedSql(schema, tableName, head, databaseMeta);
                PreparedStatement ps;
                try {
                    ps = database.prepareSQL(insertSql);
                    pss.put(tableName, ps);
                } catch (Exception e) {
                    throw coverException(e, "failed to prepare sql:" + insertSql);
                }
                // Reads the column types as the database now reports them, so each cell is bound
                // with a setter that matches the real column.
                JSONObject fieldsType = fetchFieldsType(schema, tableName);
                if (fieldsType != null) {
                    try {
                        tableDbDefs.put(tableName, fieldsType);
                    } catch (Exception e) {
                    }
                }
            }
            // Empty rows are neither counted nor inserted.
            final int size = rowlist.size();
            if (size > 0) {
                // Per-table row counter; it drives the 1000-row flush below and is reported in the
                // final status.
                int row = count.optInt(tableName, 0);
                row++;
                try {
                    count.put(tableName, row);
                } catch (JSONException e) {
                }
                PreparedStatement ps = pss.get(tableName);
                JSONObject fieldsType = tableDbDefs.optJSONObject(tableName);
                try {
                    int k = 0;
                    for (; k < fieldSize; k++) {
                        // Columns missing from the database type map fall back to VARCHAR and
                        // string binding; the lookup uses the exact header name.
                        Integer fieldOriginalType = null;
                        Integer fieldType = ValueMetaInterface.TYPE_STRING;
                        String fieldName = head.get(k);
                        if (fieldsType != null) {
                            JSONObject typeInfo = fieldsType.optJSONObject(fieldName);
                            if (typeInfo != null) {
                                fieldOriginalType = typeInfo.optInt("originalType", Types.VARCHAR);
                                fieldType = typeInfo.optInt("type", ValueMetaInterface.TYPE_STRING);
                            }
                        }

                        if (fieldOriginalType == null) {
                            fieldOriginalType = Types.VARCHAR;
                        }

                        // Cells past the end of a short row are bound as NULL.
                        if (k >= size) {
                            ps.setNull(k + 1, fieldOriginalType);
                            continue;
                        }

                        String value = preparedData(rowlist, k);

                        //更新字段类型
                        if (tableDef != null) {
                            // Called before the empty check because refreshType itself ignores
                            // empty values.
                            refreshType(value, tableDef.optJSONObject(k));
                        }
                        if (value == null || "".equals(value)) {
                            ps.setNull(k + 1, fieldOriginalType);
                        } else {
                            String typeName = "";
                            try {
                                switch (fieldType) {
                                    case ValueMetaInterface.TYPE_NUMBER:
                                        ps.setBigDecimal(k + 1, new BigDecimal(value));
                                        typeName = "NUMBER";
                                        break;
                                    case ValueMetaInterface.TYPE_STRING:
                                        ps.setString(k + 1, value);
                                        typeName = "STRING";
                                        break;
                                    case ValueMetaInterface.TYPE_DATE:
                                        // Date.valueOf accepts only yyyy-[m]m-[d]d,
                                        // Timestamp.valueOf yyyy-[m]m-[d]d hh:mm:ss[.f] and
                                        // Time.valueOf hh:mm:ss; any other text throws and is
                                        // reported with the column name and the 1-based row
                                        // number.
                                        ps.setDate(k + 1, Date.valueOf(value));
                                        typeName = "DATE";
                                        break;
                                    case ValueMetaInterface.TYPE_TIMESTAMP:
                                        ps.setTimestamp(k + 1, Timestamp.valueOf(value));
                                        typeName = "TIMESTAMP";
                                        break;
                                    case 11:
                                        ps.setTime(k + 1, Time.valueOf(value));
                                        typeName = "TIME";
                                        break;
                                    default:
                                        ps.setObject(k + 1, value);
                                        typeName = "UNKOWN";
                                        break;
                                }
                            } catch (final Exception formatEx) {
                                throw coverException(formatEx,
                                        "ColumnName=" + fieldName + ",Row=" + (curRow + 1) + ",cellValue=" + value + " cannot turn to type:" + typeName);
                            }
                        }
                    }
                    // After the loop k equals fieldSize, so the batch value goes into the last
                    // placeholder: with three columns it is bound at index 4.
                    ps.setString(k + 1, batch);
                    ps.addBatch();
                    // Every 1000th counted row sends the batch; the remaining rows are sent by
                    // loadData at the end of process().
                    if (row % 1000 == 0) {
                        ps.executeBatch();
                    }
                } catch (final Exception ex) {
                    // Any failure deletes every row of this batch, including those from earlier
                    // flushes, before rethrowing; a failing DELETE is only printed.
                    String deleteSql = "DELETE FROM " + databaseMeta.getQuotedSchemaTableCombination(schema, tableName) + " WHERE " + databaseMeta.quoteField(BATCH_FIELD) + "=" + databaseMeta.quoteSQLString(batch);
                    try {
                        new MultitableDatasourceService().execSql(deleteSql, conn);
                    } catch (DatasourceServiceException datasourceServiceException) {
                        datasourceServiceException.printStackTrace();
                    }
                    throw coverException(ex, null);
                }
            }
        }
    }

    /**
     * With no message, a RuntimeException is returned unchanged and a checked exception is wrapped
     * with its own message; with a message, the exception is always wrapped under that message.
     */
    private RuntimeException coverException(Exception ex, String msg) {
        if (msg == null && ex instanceof RuntimeException) {
            return (RuntimeException) ex;
        }
        return new RuntimeException(msg == null ? ex.getMessage() : msg, ex);
    }

    /**
     * Sends the pending batch for one table and does nothing when no statement exists; on failure
     * it removes this batch's rows and rethrows.
     */
    private void loadData(String tableName) {
        try {
            final PreparedStatement ps = pss.get(tableName);
            if (ps != null) {
                ps.executeBatch();
            }
        } catch (Exception ex) {
            // 清除数据
            String deleteSql = "DELETE FROM " + databaseMeta.getQuotedSchemaTableCombination(schema, tableName) + " WHERE " + databaseMeta.quoteField(BATCH_FIELD) + "=" + databaseMeta.quoteSQLString(batch);
            try {
                new MultitableDatasourceService().execSql(deleteSql, conn);
            } catch (DatasourceServiceException datasourceServiceException) {
                datasourceServiceException.printStackTrace();
            }
            throw coverException(ex, null);
        }
    }

    /**
     * Status is reported through the service, not thrown: success writes "1" with the per-table
     * counts, and any exception writes "2" with its message.
     */
    public void process() {
        database = new DatabaseService(null, databaseMeta);
        try {
            database.connect();
            InputStream inputStream = new ByteArrayInputStream(inputData);
            // The xls test cannot match names ending in xlsx; any other ending, including none, is
            // read as CSV.
            if (fullFilename.toLowerCase().endsWith("xls")) {
                final Excel2003Reader excel03 = new Excel2003Reader(this);
                excel03.process(inputStream);
            } else if (fullFilename.toLowerCase().endsWith("xlsx")) {
                final OPCPackage pag = OPCPackage.open(inputStream);
                final Excel2007Reader excel07 = new Excel2007Reader(pag, this);
                excel07.process();
                pag.close();
            } else {
                final CsvReader reader = new CsvReader(this);
                reader.process(inputStream);
            }
            //load_data
            for (String tableName : pss.keySet()) {
                loadData(tableName);
            }
            service.updateFileLogStatus(batch, schema, "1", null, count.toString(), null);
        } catch (Exception e) {
            service.updateFileLogStatus(batch, schema, "2", e.getMessage(), null, null);
        } finally {
            // Cleanup runs on failure too: statements are closed, inferred column types are
            // applied to the tables created in this run, and the connection is committed and
            // closed.
            for (String table : pss.keySet()) {
                try {
                    pss.get(table).close();
                } catch (Exception e) {
                }
            }
            Iterator iterator = tableDefs.keys();
            while (iterator.hasNext()) {
                String tableName = iterator.next().toString();
                JSONArray tableDef = tableDefs.optJSONArray(tableName);
                alterFieldType(databaseMeta.getQuotedSchemaTableCombination(schema, tableName), tableDef, conn);
            }
            // Clearing pss makes the instance single-use; another process() call or row callback
            // would fail on it.
            pss = null;
            try {
                // Commits only when the connection is not in auto-commit mode; a failing commit is
                // printed and the connection is still closed.
                if (!database.isAutoCommit())
                    database.commit();
            } catch (final Exception e) {
                e.printStackTrace();
            }
            database.disconnect();
        }
    }

    /**
     * Groups preview rows by table name; analysisTables keeps the order in which tables first
     * appear, separately from the row map.
     */
    @Override
    public void getAnalysisRow(int curRow, String tableName, List<String> rowlist) {
        JSONArray table = analysisDatas.optJSONArray(tableName);
        if (table == null) {
            table = new JSONArray();
            try {
                analysisDatas.put(tableName, table);
                analysisTables.put(tableName);
            } catch (final Exception e) {
            }
        }
        // Each row list becomes one nested array under its table.
        table.put(rowlist);
    }

    /**
     * Never touches the database. On failure it returns success false, code 500 and the message,
     * and rows gathered before the failure are not returned.
     */
    public JSONObject analysis() {
        JSONObject analysisResult = new JSONObject();
        try {
            InputStream inputStream = new ByteArrayInputStream(inputData);
            if (fullFilename.toLowerCase().endsWith("xls")) {
                final Excel2003Reader excel03 = new Excel2003Reader(this);
                excel03.analysis(inputStream);
            } else if (fullFilename.toLowerCase().endsWith("xlsx")) {
                final OPCPackage pag = OPCPackage.open(inputStream);
                final Excel2007Reader excel07 = new Excel2007Reader(pag, this);
                excel07.analysis();
                pag.close();
            } else {
                final CsvReader reader = new CsvReader(this);
                reader.analysis(inputStream);
            }
        } catch (final Exception e) {
            e.printStackTrace();
            try {
                analysisResult.put("success", false);
                analysisResult.put("code", 500);
                analysisResult.put("msg", e.getMessage());
            } catch (final Exception e1) {
            }
            return analysisResult;
        }
        try {
            analysisResult.put("success", true);
            analysisResult.put("code", 200);
            analysisResult.put("sheets", analysisTables);
            analysisResult.put("data", analysisDatas);
        } catch (final Exception e) {
        }
        return analysisResult;
    }

    @Override
    public JSONObject getConfigs() {
        return configs;
    }

    @Override
    public String getFullFilename() {
        return fullFilename;
    }

    @Override
    public int getMaxSize() {
        return maxSize;
    }

    @Override
    public boolean isTableExists(String tableName) {
        // Checks the schema-qualified, quoted table name over the service connection.
        return service.isTableExists(databaseMeta.getQuotedSchemaTableCombination(schema, tableName), conn);
    }

    /**
     * Maps each column name to its JDBC type code and its converted type. Any error returns what
     * was gathered so far, possibly nothing, and getOneRow then binds the missing columns as
     * strings.
     */
    public JSONObject fetchFieldsType(String schema, String tableName) {
        JSONObject json = new JSONObject();
        try {
            RowMetaInterface fieldsMeta = database.getTableFieldsMeta(schema, tableName);
            int size = fieldsMeta.size();
            for (int i = 0; i < size; i++) {
                ValueMetaInterface field = fieldsMeta.getValueMeta(i);
                String name = field.getName();
                JSONObject piece = new JSONObject();
                piece.put("originalType", field.getOriginalColumnType());
                int type = MultitableDatasourceService.transDataType(field.getOriginalColumnType());
                piece.put("type", type);
                json.put(name, piece);
            }
        } catch (final Exception e) {
        }
        return json;
    }

    /**
     * Widens a column's inferred type by one more value: STRING is final, an empty value changes
     * nothing, DECIMAL replaces INTEGER, INTEGER leaves DECIMAL alone, and any other mismatch
     * becomes STRING. Trace: "2020-01-01" sets DATE, then "2020-01-01 10:00" is DATETIME, which
     * conflicts, so the column becomes STRING.
     */
    public static void refreshType(final String v, final JSONObject def) {
        final String fieldType = def.optString("type");
        if ("STRING".equals(fieldType)) {//STRING级别最高
            return;
        }
        if (v == null || "".equals(v)) {

        } else {
            final String curFieldType = gainType(v);
            if (curFieldType.equals(fieldType)) {
                return;
            }
            if (fieldType == null || "".equals(fieldType)) {
                try {
                    def.put("type", curFieldType);
                } catch (final JSONException e) {
                }
            } else {
                // 类型冲突时：STRING 优先，DECIMAL 覆盖 INTEGER，其余不同类型改为 STRING
                if ("STRING".equals(curFieldType)) {
                    try {
                        def.put("type", curFieldType);
                    } catch (final JSONException e) {
                    }
                } else if ("DECIMAL".equals(curFieldType) && "INTEGER".equals(fieldType)) {
                    try {
                        def.put("type", curFieldType);
                    } catch (final JSONException e) {
                    }
                } else if ("INTEGER".equals(curFieldType) && "DECIMAL".equals(fieldType)) {
                    return;
                } else if (!curFieldType.equals(fieldType)) {
                    try {
                        def.put("type", "STRING");
                    } catch (final JSONException e) {
                    }
                }
            }
        }
    }

    /**
     * Classifies one non-empty trimmed cell. "0" is numeric, but other values starting with 0 and
     * not "0." are STRING, so codes such as "007" keep their leading zeros. Double.parseDouble
     * also accepts forms such as "1e3" and "NaN", which count as DECIMAL.
     */
    private static String gainType(String value) {
        if (value.equals("0")) {
            return "DECIMAL";
        }
        if (value.startsWith("0") && !value.startsWith("0.")) {
            return "STRING";
        }
        try {
            Double.parseDouble(value);
            return "DECIMAL";
        } catch (Exception e) {
        }
        // DateFormat.parse(String) may stop before the end of the text, so a value only needs to
        // start with a matching date to be classed as one.
        for (String format : DATETIME_FORMATS) {
            //同一个 SimpleDateFormat parse多个的话，
            //the result might not be accurate
            try {
                ((SimpleDateFormat) SDFS.get(format).clone()).parse(value);
                return "DATETIME";
            } catch (Exception e) {
            }
        }
        for (String format : DATE_FORMATS) {
            try {
                ((SimpleDateFormat) SDFS.get(format).clone()).parse(value);
                return "DATE";
            } catch (Exception e) {
            }
        }
        for (String format : TIME_FORMATS) {
            try {
                ((SimpleDateFormat) SDFS.get(format).clone()).parse(value);
                return "TIME";
            } catch (Exception e) {
            }
        }
        return "STRING";
    }

    /**
     * Removes all rows but keeps the table definition; failures are rethrown with the table name.
     */
    public void truncateTable(String tableName) {
        String fullTableName = databaseMeta.getQuotedSchemaTableCombination(schema, tableName);
        try {
            new MultitableDatasourceService().execSql("TRUNCATE TABLE " + fullTableName, conn);
        } catch (DatasourceServiceException e) {
            throw coverException(e, "truncate table failed" + tableName);
        }
    }

    public void dropTable(String tableName) {
        String fullTableName = databaseMeta.getQuotedSchemaTableCombination(schema, tableName);
        try {
            new MultitableDatasourceService().execSql("DROP TABLE " + fullTableName, conn);
        } catch (DatasourceServiceException e) {
            throw coverException(e, "drop table failed" + tableName);
        }
    }

    /**
     * If getDDL failed, its map has no sql entry, and the failure surfaces here as a create-table
     * error.
     */
    public void createTable(JSONArray tableDef, String tableName) {
        String fullTableName = databaseMeta.getQuotedSchemaTableCombination(schema, tableName);
        Map<String, Object> result = getDDL(conn, tableDef, fullTableName, databaseMeta);
        try {
            new MultitableDatasourceService().execSql(result.get("sql").toString(), conn);
        } catch (Exception e) {
            throw coverException(e, "create table failed: " + result.get("sql"));
        }
    }

    /**
     * For fields a and b this builds INSERT INTO table(a,b,_sys_batch) VALUES(?,?,?) with quoted
     * names; the fields list must not be empty because the first name is read directly.
     */
    public String gainInsertPreparedSql(String schema, String tableName, List<String> fields, DatabaseMeta databaseMeta) {
        StringBuilder sql = new StringBuilder();
        StringBuilder values = new StringBuilder("(");
        StringBuilder fieldsb = new StringBuilder("(");
        int length = fields.size();
        fieldsb.append(databaseMeta.quoteField(fields.get(0)));
        values.append("?");
        for (int i = 1; i < length; i++) {
            fieldsb.append(",").append(databaseMeta.quoteField(fields.get(i)));
            values.append(",?");
        }
        fieldsb.append(",").append(databaseMeta.quoteField(BATCH_FIELD)).append(")");
        values.append(",?)");
        sql.append("INSERT INTO ").append(databaseMeta.getQuotedSchemaTableCombination(schema, tableName))
                .append(fieldsb).append(" VALUES").append(values);
        return sql.toString();
    }

    /**
     * Picks the column dialect from the CUSTOM_URL attribute, or else the database type name:
     * MySQL when it mentions mysql or is null, then PostgreSQL, then Oracle. Any exception,
     * including one from an unmatched dialect, leaves the result map empty.
     */
    protected Map<String, Object> getDDL(IDatabaseConnection connection, JSONArray array,
                                         String fullTableName, DatabaseMeta databaseMeta) {
        Map<String, Object> result = new HashMap<String, Object>(2);
        try {
            JSONObject paramType = new JSONObject();
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS ");
            sb.append(fullTableName);
            sb.append("(");
            DatabaseInterface databaseInterface = null;
            String urlOrTypeName = connection.getAttributes().get("CUSTOM_URL");

            if (urlOrTypeName == null) {
                urlOrTypeName = connection.getDatabaseType().getName().toLowerCase();
            }
            boolean isMysql = false;
            boolean isPostgresql = false;
            if (null == urlOrTypeName || urlOrTypeName.indexOf("mysql") > -1) {
                databaseInterface = new MySQLDatabaseMeta();
                isMysql = true;
            } else if (urlOrTypeName.indexOf("postgresql") > -1) {
                databaseInterface = new PostgreSQLDatabaseMeta();
                isPostgresql = true;
            } else if (urlOrTypeName.indexOf("oracle") > -1) {
                databaseInterface = new OracleDatabaseMeta();
            }

            int len = array.length();
            for (int i = 0; i < len; i++) {
                if (i > 0) {
                    sb.append(", ");
                } else {
                    sb.append("  ");
                }
                JSONObject object = (JSONObject) array.get(i);
                String dataIndex = object.optString("dataIndex");
                String columnName = object.optString("name");
                // 注释写入SQL字符串字面量，单引号需转义
                String comment = object.optString("comment", columnName).replace("'", "''");

                String type = object.optString("type");
                Integer length = object.optInt("length");
                Integer precision = object.optInt("precision", 0);

                int columnType = ValueMetaInterface.TYPE_STRING;
                // Defaults when no size is given: INTEGER 18, STRING 2000, DECIMAL 18 with
                // precision 10; an unknown or empty type becomes a string column with its stored
                // length, which is 0 when none was set.
                if ("INTEGER".equals(type)) {
                    columnType = ValueMetaInterface.TYPE_INTEGER;
                    if (length == null || length == 0) {
                        length = 18;
                    }
                } else if ("STRING".equals(type)) {
                    columnType = ValueMetaInterface.TYPE_STRING;
                    if (length == null || length == 0) {
                        length = 2000;
                    }
                } else if ("DATE".equals(type)) {
                    columnType = ValueMetaInterface.TYPE_DATE;
                } else if ("DATETIME".equals(type)) {
                    columnType = ValueMetaInterface.TYPE_TIMESTAMP;
                } else if ("DECIMAL".equals(type)) {
                    columnType = ValueMetaInterface.TYPE_BIGNUMBER;
                    if (length == null || length == 0) {
                        length = 18;
                    }
                    if (precision == null || precision == 0) {
                        precision = 10;
                    }
                } else if ("BOOLEAN".equals(type)) {
                    columnType = ValueMetaInterface.TYPE_BOOLEAN;
                }

                paramType.put(dataIndex, type);
                ValueMetaBase valueMetaBase = new ValueMetaBase(columnName, columnType, length, precision);
                String definition = databaseInterface.getFieldDefinition(valueMetaBase, "", "", false, false, false);
                // DATE columns use a plain date type on MySQL and PostgreSQL and the dialect
                // definition elsewhere; only MySQL columns carry a COMMENT clause.
                if (columnType == ValueMetaInterface.TYPE_DATE) {
                    if (isMysql) {
                        sb.append(quoteIdentifier(columnName, "`") + " date COMMENT '" + comment + "'");
                    } else if (isPostgresql) {
                        sb.append(quoteIdentifier(columnName, "\"") + " date");
                    } else {
                        sb.append(quoteIdentifier(columnName, "\"") + " " + definition);
                    }
                } else {
                    if (isMysql) {
                        sb.append(quoteIdentifier(columnName, "`") + " " + definition + " COMMENT '" + comment + "'");
                    } else {
                        sb.append(quoteIdentifier(columnName, "\"") + " " + definition);
                    }
                }
            }
            // Every created table gets a 20-character batch column, matching the last column of
            // the insert statement.
            ValueMetaBase batchBase = new ValueMetaBase(BATCH_FIELD, ValueMetaInterface.TYPE_STRING, 20, 0);
            String batchDefinition = databaseInterface.getFieldDefinition(batchBase, "", "", false, false, false);
            if (isMysql) {
                sb.append(", " + databaseMeta.quoteField(BATCH_FIELD) + " " + batchDefinition + " COMMENT '批次号'");
            }else{
                sb.append(", " + databaseMeta.quoteField(BATCH_FIELD) + " " + batchDefinition);
            }

            sb.append(");");
            result.put("sql", sb.toString());
            result.put("type", paramType.toString());
        } catch (Exception e) {

        }

        return result;
    }

    /**
     * Doubles any quote character inside the name: a"b quoted with " becomes "a""b".
     */
    private static String quoteIdentifier(String name, String quote) {
        return quote + name.replace(quote, quote + quote) + quote;
    }

    /**
     * Runs after loading, while the connection is still open, and converts each column whose
     * inferred type is not STRING using PostgreSQL-style ALTER ... TYPE ... USING col::type. Each
     * statement runs on its own, and a failure is printed and skipped.
     */
    public void alterFieldType(String fullTableName, JSONArray tableDef, IDatabaseConnection connection) {
        int size = tableDef.length();
        List<String> sqls = new ArrayList<String>();
        for (int i = 0; i < size; i++) {
            JSONObject field = tableDef.optJSONObject(i);
            String columnName = field.optString("name");
            String fieldType = field.optString("type");
            // Columns with no inferred type, such as those whose cells were all empty, or with a
            // type not matched below, become varchar(2000).
            String toType = "varchar(2000)";
            if ("STRING".equals(fieldType)) {//STRING级别最高

            } else {
                if ("DECIMAL".equals(fieldType)) {
                    toType = "decimal";
                } else if ("INTEGER".equals(fieldType)) {
                    toType = "int8";
                } else if ("DATE".equals(fieldType)) {
                    toType = "date";
                } else if ("DATETIME".equals(fieldType)) {
                    toType = "timestamp(0)";
                } else if ("TIME".equals(fieldType)) {
                    toType = "time(0)";
                }
                String sql = "ALTER TABLE " + fullTableName + " ALTER COLUMN " + database.getDatabaseMeta().quoteField(columnName) + " TYPE " + toType + " USING " + database.getDatabaseMeta().quoteField(columnName) + "::" + toType + ";";
                try {
                    database.execStatement(sql);
                } catch (final Exception warn) {
                    warn.printStackTrace();
                }
                sqls.add(sql);
            }
        }
    }
}
