/*
 * Names a staging database and supplies both a JDBC connection and its Pentaho connection
 * metadata.
 */
package com.dallerix.modeler.datasource;

import java.sql.Connection;

import org.pentaho.database.model.IDatabaseConnection;

public interface IStagingDatabase {
  public String getName();

  public Connection getConnection() throws Exception;

  public IDatabaseConnection getDatbaseMetadata();
}
