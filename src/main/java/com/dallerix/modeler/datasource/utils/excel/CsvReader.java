/*
 * Streams a CSV file row by row into an IRowReader, either for import or for a capped preview.
 * Settings come from the reader's config entry keyed by the full file name. CsvUtils splits the
 * stream with the configured charset, quote, separator and escape, and each row is passed on as a
 * list with its zero-based position.
 */
package com.dallerix.modeler.datasource.utils.excel;

import com.dallerix.modeler.datasource.wizard.csv.CsvUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONObject;

public class CsvReader {

    private IRowReader rowReader;

    public CsvReader(IRowReader rowReader) {
        this.rowReader = rowReader;
    }

    public void process(InputStream inputStream) throws IOException {
        JSONObject fileConfig = rowReader.getConfigs().optJSONObject(rowReader.getFullFilename());
        // Import needs a config entry, while analysis below falls back to an empty config.
        if (fileConfig == null) throw new RuntimeException("no config");

        // The configured header line is one-based; it becomes zero-based, and 0 or less becomes
        // -1, e.g. 1 gives 0 and 0 gives -1.
        int headLine = fileConfig.optInt("headline", 1);
        headLine = headLine - 1;
        if (headLine < 0) {
            headLine = -1;
        }
        boolean truncate = fileConfig.optBoolean("truncate", true);
        String tableName = fetchTableName(fileConfig.optString("table"));
        boolean append = fileConfig.optBoolean("append", true);
        // Checked once before any row is read, so every row sees the same value.
        boolean exist = rowReader.isTableExists(tableName);

        String charset = fileConfig.optString("charset");
        String quote = fileConfig.optString("quote");
        String separator = fileConfig.optString("separator");
        String escape = fileConfig.optString("escape");

        Iterator<String[]> linesIter = CsvUtils.getCsvDataIterator(inputStream, charset, quote, separator, escape);

        int i = 0;
        while (linesIter.hasNext()) {
            rowReader.getOneRow(headLine, append, truncate, exist, tableName, i++, Arrays.asList(linesIter.next()));
        }
    }

    public void analysis(InputStream inputStream) throws IOException {
        JSONObject fileConfig = rowReader.getConfigs().optJSONObject(rowReader.getFullFilename());
        if (fileConfig == null) {
            fileConfig = new JSONObject();
        }
        String tableName = fetchTableName(fileConfig.optString("table"));
        String charset = fileConfig.optString("charset");
        String quote = fileConfig.optString("quote");
        String separator = fileConfig.optString("separator");
        String escape = fileConfig.optString("escape");

        Iterator<String[]> linesIter = CsvUtils.getCsvDataIterator(inputStream, charset, quote, separator, escape);

        int i = 0;
        // Stops after getMaxSize rows, and the header line counts toward that limit.
        while (linesIter.hasNext() && i < rowReader.getMaxSize()) {
            rowReader.getAnalysisRow(i++, tableName, Arrays.asList(linesIter.next()));
        }
    }

    /**
     * An empty table name falls back to the file name minus a trailing .csv or .txt, e.g.
     * sales.csv gives sales; the suffix test is case-sensitive.
     */
    private String fetchTableName(String tableName) {
        if (tableName == null || "".equals(tableName)) {
            tableName = rowReader.getFullFilename();
            if (tableName.endsWith(".csv") || tableName.endsWith(".txt")) {
                tableName = tableName.substring(0, tableName.length() - 4);
            }
        }
        return tableName;
    }

}
