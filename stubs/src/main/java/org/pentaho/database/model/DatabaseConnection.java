// Stand-in for the host's DatabaseConnection: a plain bean with the members callers use.
package org.pentaho.database.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Unlike the host's DatabaseConnection, this stub has no ID, access type or connection-pool switch
 * and sizes. A copy made through its constructor therefore carries only the fields declared here.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DatabaseConnection implements IDatabaseConnection, Serializable {
  private String name;
  private String hostname;
  private String databasePort;
  private String databaseName;
  private String username;
  private String password;
  @XmlElement(type = DatabaseType.class)
  private IDatabaseType databaseType;
  private Map<String, String> extraOptions = new LinkedHashMap<>();
  private Map<String, String> extraOptionsOrder = new LinkedHashMap<>();
  private Map<String, String> attributes = new LinkedHashMap<>();
  private Map<String, String> connectionPoolingProperties = new LinkedHashMap<>();

  public DatabaseConnection() {
  }

  /** A copy; its maps are new maps with the same entries. */
  public DatabaseConnection(IDatabaseConnection c) {
    name = c.getName();
    hostname = c.getHostname();
    databasePort = c.getDatabasePort();
    databaseName = c.getDatabaseName();
    username = c.getUsername();
    password = c.getPassword();
    IDatabaseType t = c.getDatabaseType();
    databaseType = t == null ? null : new DatabaseType(t.getName(), t.getShortName());
    copy(c.getExtraOptions(), extraOptions);
    copy(c.getExtraOptionsOrder(), extraOptionsOrder);
    copy(c.getAttributes(), attributes);
    copy(c.getConnectionPoolingProperties(), connectionPoolingProperties);
  }

  private static void copy(Map<String, String> from, Map<String, String> to) {
    if (from != null) {
      to.putAll(from);
    }
  }

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public String getHostname() { return hostname; }
  public void setHostname(String hostname) { this.hostname = hostname; }
  public String getDatabasePort() { return databasePort; }
  public void setDatabasePort(String port) { this.databasePort = port; }
  public String getDatabaseName() { return databaseName; }
  public void setDatabaseName(String databaseName) { this.databaseName = databaseName; }
  public String getUsername() { return username; }
  public void setUsername(String username) { this.username = username; }
  public String getPassword() { return password; }
  public void setPassword(String password) { this.password = password; }
  public IDatabaseType getDatabaseType() { return databaseType; }
  public void setDatabaseType(IDatabaseType type) { this.databaseType = type; }
  public Map<String, String> getExtraOptions() { return extraOptions; }
  public Map<String, String> getExtraOptionsOrder() { return extraOptionsOrder; }
  public Map<String, String> getAttributes() { return attributes; }
  public Map<String, String> getConnectionPoolingProperties() { return connectionPoolingProperties; }

  public void addExtraOption(String dbTypeShortName, String option, String value) {
    extraOptions.put(dbTypeShortName + "." + option, value);
  }

  @Override
  public String toString() {
    return name + " (" + databaseType + " " + hostname + ":" + databasePort + "/" + databaseName + ")";
  }
}
