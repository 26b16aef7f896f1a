// Stand-in for the host's data node: named string properties of a node file.
package org.pentaho.platform.api.repository2.unified.data.node;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataNode {
  private final String name;
  private final Map<String, DataProperty> properties = new LinkedHashMap<String, DataProperty>();

  public DataNode( String name ) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setProperty( String key, String value ) {
    properties.put( key, new DataProperty( value ) );
  }

  public DataProperty getProperty( String key ) {
    return properties.get( key );
  }

  public Map<String, DataProperty> getProperties() {
    return properties;
  }

  /**
   * Only a string here; the library's DataProperty also holds long, double, boolean and date
   * values.
   */
  public static class DataProperty {
    private final String value;

    DataProperty( String value ) {
      this.value = value;
    }

    public String getString() {
      return value;
    }
  }
}
