package com.dallerix.modeler.datasource.wizard.service.impl;

import com.dallerix.modeler.datasource.IStagingDatabase;
import com.dallerix.modeler.datasource.wizard.service.ConnectionServiceException;

import java.sql.Connection;

import org.pentaho.database.model.IDatabaseConnection;
import org.pentaho.di.core.database.Database;

/**
 * The plugin's upload-dataset storage: the host connection (named in plugin.spring.xml) that dataset schemas are
 * created in.
 */
public class PlatformStagingDatabase implements IStagingDatabase {
  private final String connectionName;

  public PlatformStagingDatabase(String connectionName) {
    this.connectionName = connectionName;
  }

  public String getName() {
    return connectionName;
  }

  /** A new JDBC connection, which the caller closes. */
  public Connection getConnection() throws Exception {
    Database database = new Database(null, new MultitableDatasourceService().getDatabaseMeta(connection()));
    database.connect();
    return database.getConnection();
  }

  /** The connection's settings without its password. */
  public IDatabaseConnection getDatbaseMetadata() {
    try {
      IDatabaseConnection metadata = connection();
      metadata.setPassword(null);
      return metadata;
    } catch (ConnectionServiceException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  private IDatabaseConnection connection() throws ConnectionServiceException {
    return new ConnectionServiceImpl().getConnectionByName(connectionName);
  }
}
