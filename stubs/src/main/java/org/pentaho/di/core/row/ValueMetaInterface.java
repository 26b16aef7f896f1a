// Stand-in for the ETL library's ValueMetaInterface: only the members this plug-in calls.
package org.pentaho.di.core.row;

import java.sql.ResultSet;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleDatabaseException;

public interface ValueMetaInterface {
  // Compile-time constants used in switch labels; 11 stays free (callers use it for TIME).
  int TYPE_NONE = 0;
  int TYPE_NUMBER = 1;
  int TYPE_STRING = 2;
  int TYPE_DATE = 3;
  int TYPE_BOOLEAN = 4;
  int TYPE_INTEGER = 5;
  int TYPE_BIGNUMBER = 6;
  int TYPE_SERIALIZABLE = 7;
  int TYPE_BINARY = 8;
  int TYPE_TIMESTAMP = 9;
  int TYPE_INET = 10;

  String getName();

  void setName(String name);

  int getType();

  /** e.g. "String", "Integer", "Internet Address". */
  String getTypeDesc();

  int getLength();

  void setLength(int length);

  int getPrecision();

  void setPrecision(int precision);

  /** The java.sql.Types code the database reported, or java.sql.Types.OTHER when unknown. */
  int getOriginalColumnType();

  void setOriginalColumnType(int sqlType);

  String getOriginalColumnTypeName();

  void setOriginalColumnTypeName(String typeName);

  String getComments();

  void setComments(String comments);

  void setConversionMask(String mask);

  void setDecimalSymbol(String symbol);

  void setGroupingSymbol(String symbol);

  void setCurrencySymbol(String symbol);

  /**
   * Reads the current row of a DatabaseMetaData.getColumns result; returns a value meta of this
   * type for that column, or null when the column is of another type.
   */
  ValueMetaInterface getMetadataPreview(DatabaseMeta databaseMeta, ResultSet rs) throws KettleDatabaseException;
}
