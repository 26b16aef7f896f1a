package com.dallerix.modeler.datasource.wizard.service.impl;

import com.dallerix.modeler.datasource.wizard.service.ConnectionServiceException;
import com.dallerix.modeler.security.policy.rolebased.actions.DatasourceManageAction;

import org.pentaho.database.model.IDatabaseConnection;
import org.pentaho.platform.api.engine.IAuthorizationPolicy;
import org.pentaho.platform.api.repository.datasource.IDatasourceMgmtService;
import org.pentaho.platform.engine.core.system.PentahoSystem;

/**
 * The host's named connections as the plugin uses them: its configuration database, the data connections and the
 * connections of upload datasets.
 */
public class ConnectionServiceImpl {

  /** Name of the plugin's configuration database connection, which holds every config table. */
  public static final String CONFIG_CONNECTION_NAME = "datafor";

  /** Attribute that marks the connection of an upload dataset. */
  public static final String UPLOAD_DATASET_ATTRIBUTE = "DATAFOR_UPLOAD_DATASET";

  private static IDatasourceMgmtService store() {
    return PentahoSystem.get(IDatasourceMgmtService.class);
  }

  public static IDatabaseConnection fetchConfigConnection() throws ConnectionServiceException {
    return new ConnectionServiceImpl().getConnectionByName(CONFIG_CONNECTION_NAME);
  }

  /** A copy of the named connection, which the caller may change. */
  public IDatabaseConnection getConnectionByName(String name) throws ConnectionServiceException {
    IDatabaseConnection connection = store().getDatasourceByName(name);
    if (connection == null) {
      throw new ConnectionServiceException("connection not found: " + name);
    }
    return connection;
  }

  public boolean isConnectionExist(String name) {
    return store().getDatasourceByName(name) != null;
  }

  public boolean addConnection(IDatabaseConnection connection) throws ConnectionServiceException {
    try {
      store().createDatasource(connection);
      return true;
    } catch (IllegalArgumentException e) {
      throw new ConnectionServiceException(e.getMessage(), e);
    }
  }

  public boolean deleteConnection(String name) throws ConnectionServiceException {
    try {
      store().deleteDatasourceByName(name);
      return true;
    } catch (IllegalArgumentException e) {
      throw new ConnectionServiceException(e.getMessage(), e);
    }
  }

  /** Turns a copy of a data connection into the connection of the dataset of that name. */
  public void prepareUploadDatasetConnection(IDatabaseConnection connection, String dataset) {
    connection.setName(dataset);
    connection.getAttributes().put(UPLOAD_DATASET_ATTRIBUTE, "true");
  }

  public boolean isUploadDatasetConnection(IDatabaseConnection connection) {
    return "true".equals(connection.getAttributes().get(UPLOAD_DATASET_ATTRIBUTE));
  }

  /** Whether the current user may manage the connection: the plugin's manage-datasource action. */
  public static boolean canManage(String dbconn) {
    IAuthorizationPolicy policy = PentahoSystem.get(IAuthorizationPolicy.class);
    return policy != null && policy.isAllowed(DatasourceManageAction.NAME);
  }

  public boolean canWrite(String dataset) {
    return canManage(dataset);
  }

  public boolean canDelete(String dataset) {
    return canManage(dataset);
  }
}
