package com.dallerix.modeler.datasource.utils.excel;

import java.util.List;

import org.json.JSONObject;

/**
 * Callbacks from CsvReader and Excel2007Reader. The cells list passed in may be reused once each
 * call returns.
 */
public interface IRowReader {

    void getOneRow(int headLine, boolean append, boolean truncate, boolean exist, String tableName, int rowNum, List<String> cells);

    void getAnalysisRow(int rowNum, String tableName, List<String> cells);

    JSONObject getConfigs();

    String getFullFilename();

    boolean isTableExists(String tableName);

    int getMaxSize();
}
