/*
 * Formats numeric cell values for the sheet parser, turning date-formatted numbers into fixed
 * ISO-style text and other numbers into plain decimals.
 */
package com.dallerix.modeler.datasource.utils.excel;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;

public class ExcelDataFormatter extends DataFormatter {

    public SimpleDateFormat sdf_DATETIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public SimpleDateFormat sdf_DATE = new SimpleDateFormat("yyyy-MM-dd");

    public SimpleDateFormat sdf_TIME = new SimpleDateFormat("HH:mm:ss");

    private final DecimalFormat decimalFormat = new DecimalFormat("#.##########");

    public String formatRawCellContents(double value, int formatIndex, String formatString, boolean use1904Windowing) {
        if (DateUtil.isADateFormat(formatIndex, formatString)) {
            SimpleDateFormat sdf;
            // Checks run in order: the listed time indices give HH:mm:ss, then any format string
            // containing h gives date and time, then the listed date indices give yyyy-MM-dd, and
            // anything else gives date and time. Example: index 14 with m/d/yy gives 2008-03-04.
            if (formatIndex == 20 || formatIndex == 32 || formatIndex == 183 || 200 <= formatIndex && formatIndex <= 209) {
                sdf = sdf_TIME;
            } else if (formatString.contains("h")) {
                //2006/07/14 下午 6:00
                //2006年07月14日 上午12:00:00
                sdf = sdf_DATETIME;
            } else if (
                // built-in format indices treated as date-only
                14 == formatIndex || 31 == formatIndex || 57 == formatIndex || 58 == formatIndex
                    || 176 <= formatIndex && formatIndex <= 178
                    || 182 <= formatIndex && formatIndex <= 196
                    || 210 <= formatIndex && formatIndex <= 213 || 208 == formatIndex) {
                // 2008-03-04
                // 2008年3月4日
                sdf = sdf_DATE;
            } else {
                // 3/4/08 12:00 AM
                // 2008年3月4日 上午12:00:00
                sdf = sdf_DATETIME;
            }
            // use1904Windowing selects the workbook's date base; a null result means POI could not
            // convert the number.
            Date date = DateUtil.getJavaDate(value, use1904Windowing);
            if (date == null) {
                throw new RuntimeException("invalid date");
            }
            return sdf.format(date);
        } else {
            // Up to ten fraction digits with no grouping and no trailing zeros: 3.50 gives 3.5 and
            // 1234567.0 gives 1234567.
            return decimalFormat.format(value);
        }
    }
}
