package com.dallerix.modeler.datasource.utils.excel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.json.JSONObject;

/**
 * Reads XLS sheets through POI's HSSF user model and passes each row to the row reader, with the
 * same contract as Excel2007Reader. An XLS sheet has at most 65536 rows, so the whole workbook is
 * loaded.
 */
public class Excel2003Reader {

    /**
     * The same list is cleared and refilled for each row. A reader that keeps it must copy it.
     */
    private List<String> cells = new ArrayList<>();
    private ExcelDataFormatter formatter = new ExcelDataFormatter();
    private boolean date1904;
    private IRowReader rowReader;

    public Excel2003Reader(IRowReader rowReader) {
        this.rowReader = rowReader;
    }

    /**
     * Processes every sheet that has an entry in getConfigs, keyed by sheet name.
     */
    public void process(InputStream inputStream) throws IOException {
        HSSFWorkbook workbook = new HSSFWorkbook(inputStream);
        try {
            date1904 = workbook.getInternalWorkbook().isUsing1904DateWindowing();
            for (Sheet sheet : workbook) {
                JSONObject fileConfig = rowReader.getConfigs().optJSONObject(sheet.getSheetName());
                if (fileConfig == null) {
                    continue;
                }
                // 1-based headline becomes a 0-based index; values of 0 or less become -1.
                int headLine = fileConfig.optInt("headline", 1) - 1;
                if (headLine < 0) {
                    headLine = -1;
                }
                boolean truncate = fileConfig.optBoolean("truncate", true);
                String tableName = fileConfig.optString("table");
                boolean append = fileConfig.optBoolean("append", true);
                boolean exist = rowReader.isTableExists(tableName);
                for (Row row : sheet) {
                    readRow(row);
                    rowReader.getOneRow(headLine, append, truncate, exist, tableName, row.getRowNum(), cells);
                    cells.clear();
                }
            }
        } finally {
            workbook.close();
        }
    }

    /**
     * Every sheet is sampled whatever the config says, with the sheet name used as the table name.
     * Rows whose 0-based number reaches getMaxSize are not read.
     */
    public void analysis(InputStream inputStream) throws IOException {
        HSSFWorkbook workbook = new HSSFWorkbook(inputStream);
        try {
            date1904 = workbook.getInternalWorkbook().isUsing1904DateWindowing();
            for (Sheet sheet : workbook) {
                for (Row row : sheet) {
                    if (row.getRowNum() >= rowReader.getMaxSize()) {
                        break;
                    }
                    readRow(row);
                    rowReader.getAnalysisRow(row.getRowNum(), sheet.getSheetName(), cells);
                    cells.clear();
                }
            }
        } finally {
            workbook.close();
        }
    }

    /**
     * Blank cells are skipped and the gaps before a later value are padded with "", so a value in
     * column D lands at index 3 and the list ends at the last non-blank cell.
     */
    private void readRow(Row row) {
        for (Cell cell : row) {
            String value = format(cell);
            if (value == null) {
                continue;
            }
            while (cells.size() < cell.getColumnIndex()) {
                cells.add("");
            }
            cells.add(value.trim());
        }
    }

    /**
     * Formula cells give their cached result, as Excel2007Reader does. Returns null for a blank cell.
     */
    private String format(Cell cell) {
        CellType type = cell.getCellType();
        if (type == CellType.FORMULA) {
            type = cell.getCachedFormulaResultType();
        }
        switch (type) {
            case NUMERIC:
                CellStyle style = cell.getCellStyle();
                return formatter.formatRawCellContents(cell.getNumericCellValue(), style.getDataFormat(),
                    style.getDataFormatString(), date1904);
            case STRING:
                return cell.getRichStringCellValue().getString();
            case BOOLEAN:
                return cell.getBooleanCellValue() ? "TRUE" : "FALSE";
            case ERROR:
                return FormulaError.forInt(cell.getErrorCellValue()).getString();
            default:
                return null;
        }
    }
}
