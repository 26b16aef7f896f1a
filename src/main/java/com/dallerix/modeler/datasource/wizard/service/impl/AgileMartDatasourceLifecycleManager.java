/*
 * At startup, makes sure a connection named AgileMart exists by taking the plugin's configuration
 * connection, renaming it to AgileMart and adding it when no connection of that name is found. One
 * shared instance is exposed through getInstance. Each startup call uses a fresh
 * ConnectionServiceImpl and logs any failure instead of throwing it, so a missing configuration
 * connection leaves AgileMart absent without stopping startup.
 */
package com.dallerix.modeler.datasource.wizard.service.impl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pentaho.database.model.IDatabaseConnection;
import org.pentaho.platform.api.repository2.unified.IBackingRepositoryLifecycleManager;

/**
 * Keeps the agile-mart datasource: a connection on the plugin's configuration database under the name AgileMart.
 */
public class AgileMartDatasourceLifecycleManager implements IBackingRepositoryLifecycleManager {

  public static final String AGILE_MART_CONNECTION_NAME = "AgileMart";

  private static final Log log = LogFactory.getLog(AgileMartDatasourceLifecycleManager.class);

  private static final AgileMartDatasourceLifecycleManager INSTANCE = new AgileMartDatasourceLifecycleManager();

  public static AgileMartDatasourceLifecycleManager getInstance() {
    return INSTANCE;
  }

  /** Adds the AgileMart connection when it is missing. */
  public void startup() {
    ConnectionServiceImpl connectionService = new ConnectionServiceImpl();
    try {
      if (!connectionService.isConnectionExist(AGILE_MART_CONNECTION_NAME)) {
        IDatabaseConnection connection = ConnectionServiceImpl.fetchConfigConnection();
        connection.setName(AGILE_MART_CONNECTION_NAME);
        // addConnection turns an IllegalArgumentException from the store into
        // ConnectionServiceException, which the catch below logs along with its message.
        connectionService.addConnection(connection);
      }
    } catch (Exception e) {
      log.error("cannot prepare the agile-mart datasource: " + e.getMessage(), e);
    }
  }
}
