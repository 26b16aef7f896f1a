// Stand-in for the ETL library's ValueMetaBase: only the members this plug-in calls.
package org.pentaho.di.core.row.value;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleDatabaseException;
import org.pentaho.di.core.row.ValueMetaInterface;

public class ValueMetaBase implements ValueMetaInterface {
  private static final String[] TYPE_DESCS = { "None", "Number", "String", "Date", "Boolean", "Integer",
      "BigNumber", "Serializable", "Binary", "Timestamp", "Internet Address" };

  private String name;
  private final int type;
  private int length = -1;
  private int precision = -1;
  private int originalColumnType = Types.OTHER;
  private String originalColumnTypeName;
  private String comments;
  private String conversionMask;
  private String decimalSymbol;
  private String groupingSymbol;
  private String currencySymbol;

  public ValueMetaBase(String name, int type) {
    this.name = name;
    this.type = type;
  }

  public ValueMetaBase(String name, int type, int length, int precision) {
    this(name, type);
    this.length = length;
    this.precision = precision;
  }

  /** The value type for a JDBC column type (java.sql.Types code and the database's type name). */
  public static int typeOfSqlType(int sqlType, String typeName, int precision, int scale) {
    switch (sqlType) {
      case Types.BIGINT: case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT:
        return TYPE_INTEGER;
      case Types.DECIMAL: case Types.NUMERIC:
        return scale == 0 && precision > 0 && precision <= 18 ? TYPE_INTEGER : TYPE_BIGNUMBER;
      case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
        return TYPE_NUMBER;
      case Types.DATE: case Types.TIME: case Types.TIME_WITH_TIMEZONE:
        return TYPE_DATE;
      case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
        return TYPE_TIMESTAMP;
      case Types.BOOLEAN: case Types.BIT:
        return TYPE_BOOLEAN;
      case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
        return TYPE_BINARY;
      default:
        return "inet".equalsIgnoreCase(typeName) ? TYPE_INET : TYPE_STRING;
    }
  }

  public ValueMetaInterface getMetadataPreview(DatabaseMeta databaseMeta, ResultSet rs) throws KettleDatabaseException {
    try {
      int sqlType = rs.getInt("DATA_TYPE");
      String typeName = rs.getString("TYPE_NAME");
      int size = rs.getInt("COLUMN_SIZE");
      int digits = rs.getInt("DECIMAL_DIGITS");
      int t = typeOfSqlType(sqlType, typeName, size, digits);
      if (t != type) {
        return null;
      }
      ValueMetaInterface v = ValueMetaFactory.createValueMeta(rs.getString("COLUMN_NAME"), t);
      v.setLength(size);
      v.setPrecision(digits);
      v.setOriginalColumnType(sqlType);
      v.setOriginalColumnTypeName(typeName);
      v.setComments(rs.getString("REMARKS"));
      return v;
    } catch (SQLException e) {
      throw new KettleDatabaseException("Cannot read the column metadata", e);
    }
  }

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public int getType() { return type; }
  public String getTypeDesc() { return type >= 0 && type < TYPE_DESCS.length ? TYPE_DESCS[type] : "Unknown"; }
  public int getLength() { return length; }
  public void setLength(int length) { this.length = length; }
  public int getPrecision() { return precision; }
  public void setPrecision(int precision) { this.precision = precision; }
  public int getOriginalColumnType() { return originalColumnType; }
  public void setOriginalColumnType(int sqlType) { this.originalColumnType = sqlType; }
  public String getOriginalColumnTypeName() { return originalColumnTypeName; }
  public void setOriginalColumnTypeName(String typeName) { this.originalColumnTypeName = typeName; }
  public String getComments() { return comments; }
  public void setComments(String comments) { this.comments = comments; }
  public String getConversionMask() { return conversionMask; }
  public void setConversionMask(String mask) { this.conversionMask = mask; }
  public String getDecimalSymbol() { return decimalSymbol; }
  public void setDecimalSymbol(String symbol) { this.decimalSymbol = symbol; }
  public String getGroupingSymbol() { return groupingSymbol; }
  public void setGroupingSymbol(String symbol) { this.groupingSymbol = symbol; }
  public String getCurrencySymbol() { return currencySymbol; }
  public void setCurrencySymbol(String symbol) { this.currencySymbol = symbol; }

  /**
   * Always prints both length and precision, -1 included, e.g. "id Integer(-1,-1)", while the
   * library's toString leaves out a length or precision that is not set.
   */
  @Override
  public String toString() {
    return name + " " + getTypeDesc() + "(" + length + "," + precision + ")";
  }
}
