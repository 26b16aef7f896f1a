/*
 * Reads an XLSX package sheet by sheet with POI's streaming SAX parser and hands each row's cell
 * values to an IRowReader, either to import configured sheets into tables or to preview the first
 * rows of every sheet. Both inner handlers fill the one shared cells list, padding skipped columns
 * with empty strings. They pass the list on at the end of each row and then clear it. Preview
 * stops a sheet early by throwing StopException, which analysis catches before moving to the next
 * sheet.
 */
package com.dallerix.modeler.datasource.utils.excel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.poi.ooxml.util.SAXHelper;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.json.JSONObject;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class Excel2007Reader {

    /**
     * Uses the XSSF Event SAX helpers to do most of the work
     * of parsing the Sheet XML, and passes each row
     * to the row reader.
     */
    private class SheetToTable implements XSSFSheetXMLHandler.SheetContentsHandler {

        /**
         * Import settings fixed per sheet and repeated on every getOneRow call.
         */
        int headLine;
        boolean append;
        boolean truncate;
        boolean exist;
        String tableName;

        public SheetToTable(int headLine, boolean append, boolean truncate, boolean exist, String tableName) {
            this.headLine = headLine;
            this.append = append;
            this.truncate = truncate;
            this.exist = exist;
            this.tableName = tableName;
        }

        public void startRow(int rowNum) {
        }

        /**
         * The shared list is cleared right after the callback, so the row reader must copy
         * anything it keeps.
         */
        public void endRow(int rowNum) {
            rowReader.getOneRow(headLine, append, truncate, exist, tableName, rowNum, cells);
            cells.clear();
        }

        /**
         * calColIndex is one-based, so padding until the size reaches colIndex - 1 puts the value
         * at index colIndex - 1: after A1, a value in D1 adds two empty strings and lands at index
         * 3. Empty cells after the last value are not padded.
         */
        public void cell (String cellReference, String formattedValue, XSSFComment comment) {
            int colIndex = calColIndex(cellReference);
            int size = cells.size();
            while (size++ < colIndex - 1) {
                cells.add("");
            }
            cells.add(formattedValue.trim());
        }

        public void headerFooter (String text, boolean isHeader, String tagName) {
            return;
        }

    }

    /**
     * Preview handler that passes rows to getAnalysisRow under the sheet name until a row number
     * reaches getMaxSize.
     */
    private class SheetToAnalysis implements XSSFSheetXMLHandler.SheetContentsHandler {

        String tableName;

        public SheetToAnalysis(String tableName) {
            this.tableName = tableName;
        }

        public void startRow(int rowNum) {
        }

        /**
         * Clearing before the throw keeps leftover cells from reaching the next sheet, since the
         * list is shared.
         */
        public void endRow(int rowNum) {
            if (rowNum < rowReader.getMaxSize()) {
                rowReader.getAnalysisRow(rowNum, tableName, cells);
                cells.clear();
            } else {
                cells.clear();
                throw new StopException();
            }
        }

        public void cell (String cellReference, String formattedValue, XSSFComment comment) {
            int colIndex = calColIndex(cellReference);
            int size = cells.size();
            while (size++ < colIndex - 1) {
                cells.add("");
            }
            cells.add(formattedValue.trim());
        }

        public void headerFooter (String text, boolean isHeader, String tagName) {
            return;
        }

    }

    /**
     * Shared by both handlers and reused across rows and sheets, so one instance should run only
     * one parse at a time.
     */
    private List<String> cells = new ArrayList<>();
    private List<String> cellRefs = new ArrayList<>(0);
    private final OPCPackage xlsxPackage;
    private IRowReader rowReader;

    public Excel2007Reader(OPCPackage pkg, IRowReader rowReader) {
        this.xlsxPackage = pkg;
        this.rowReader = rowReader;
    }

    /**
     * Parses the content of one sheet
     * using the specified styles and shared-strings tables.
     *
     * @param styles
     * @param strings
     * @param sheetHandler
     * @param sheetInputStream
     */
    public void processSheet(
        StylesTable styles,
        ReadOnlySharedStringsTable strings,
        XSSFSheetXMLHandler.SheetContentsHandler sheetHandler,
        InputStream sheetInputStream)
        throws IOException, ParserConfigurationException, SAXException {
        // ExcelDataFormatter renders dates and numbers; the null argument means no comments table,
        // and false makes formula cells report their cached results rather than the formula text.
        DataFormatter formatter = new ExcelDataFormatter();
        InputSource sheetSource = new InputSource(sheetInputStream);
        XMLReader sheetParser = SAXHelper.newXMLReader();
        ContentHandler handler = new XSSFSheetXMLHandler(
            styles, null, strings, sheetHandler, formatter, false);
        sheetParser.setContentHandler(handler);
        sheetParser.parse(sheetSource);
    }

    /**
     * Processes every configured sheet of the XLSX workbook.
     *
     * @throws IOException
     * @throws OpenXML4JException
     * @throws ParserConfigurationException
     * @throws SAXException
     */
    public void process()
        throws IOException, OpenXML4JException, ParserConfigurationException, SAXException {
        // The shared strings and styles are loaded once and reused for every sheet.
        ReadOnlySharedStringsTable strings = new ReadOnlySharedStringsTable(this.xlsxPackage);
        XSSFReader xssfReader = new XSSFReader(this.xlsxPackage);
        StylesTable styles = xssfReader.getStylesTable();
        XSSFReader.SheetIterator iter = (XSSFReader.SheetIterator) xssfReader.getSheetsData();
        while (iter.hasNext()) {
            InputStream stream = iter.next();
            String sheetName = iter.getSheetName();
            // Only sheets with a config entry under their sheet name are imported; the others are
            // closed unread.
            JSONObject fileConfig = rowReader.getConfigs().optJSONObject(sheetName);
            if (fileConfig == null) {
                stream.close();
                continue;
            }
            // Same header-line rule as CsvReader: one-based in config, zero-based here, and -1
            // when 0 or less.
            int headLine = fileConfig.optInt("headline", 1);
            headLine = headLine - 1;
            if (headLine < 0) {
                headLine = -1;
            }
            boolean truncate = fileConfig.optBoolean("truncate", true);
            // Unlike CsvReader there is no file-name fallback, so a missing table key gives an
            // empty name.
            String tableName = fileConfig.optString("table");
            boolean append = fileConfig.optBoolean("append", true);
            boolean exist = rowReader.isTableExists(tableName);
            try {
                processSheet(styles, strings, new SheetToTable(headLine, append, truncate, exist, tableName), stream);
            } finally {
                stream.close();
            }
        }
    }

    public void analysis()
        throws IOException, OpenXML4JException, ParserConfigurationException, SAXException {
        ReadOnlySharedStringsTable strings = new ReadOnlySharedStringsTable(this.xlsxPackage);
        XSSFReader xssfReader = new XSSFReader(this.xlsxPackage);
        StylesTable styles = xssfReader.getStylesTable();
        XSSFReader.SheetIterator iter = (XSSFReader.SheetIterator) xssfReader.getSheetsData();
        while (iter.hasNext()) {
            InputStream stream = iter.next();
            String sheetName = iter.getSheetName();
            try {
                // Every sheet is previewed, configured or not, with its sheet name as the table
                // name.
                processSheet(styles, strings, new SheetToAnalysis(sheetName), stream);
            } catch (StopException stopException) {
                //ignore
            } finally {
                stream.close();
            }
        }
    }

    /**
     * Unchecked so it can be thrown from endRow, whose signature allows no checked exception.
     */
    private static class StopException extends RuntimeException {
    }

    /**
     * Strips the row digits and reads the letters as base 26 with A=1, expecting upper case: C3
     * gives 3, and AB12 gives 1*26+2=28.
     */
    public static int calColIndex(String cellReference) {
        int col = 0;

        String c = cellReference.replaceAll("\\d+", "");
        char[] chars = c.toCharArray();
        int ratio = 1;
        for (int i = chars.length - 1; i >= 0; i--) {
            char ch = chars[i];
            col += (ch - 64) * ratio;
            ratio = ratio * 26;
        }
        return col;
    }
}
