// Stand-in for the host's OLAP catalog: name, data source info ("Provider=mondrian;DataSource=x;...") and definition.
package org.pentaho.platform.plugin.action.mondrian.catalog;

public class MondrianCatalog {
  private final String name;
  private final String dataSourceInfo;
  private final String definition;
  private final MondrianSchema schema;

  public MondrianCatalog( String name, String dataSourceInfo, String definition, MondrianSchema schema ) {
    this.name = name;
    this.dataSourceInfo = dataSourceInfo;
    this.definition = definition;
    this.schema = schema;
  }

  public String getName() {
    return name;
  }

  public String getDataSourceInfo() {
    return dataSourceInfo;
  }

  public String getDefinition() {
    return definition;
  }

  public MondrianSchema getSchema() {
    return schema;
  }

  /** The DataSource entry of the data source info (the connection name), without quotes. */
  public String getJndi() {
    for ( String part : dataSourceInfo == null ? new String[0] : dataSourceInfo.split( ";" ) ) {
      String[] kv = part.split( "=", 2 );
      if ( kv.length == 2 && kv[0].trim().equalsIgnoreCase( "DataSource" ) ) {
        return kv[1].trim().replaceAll( "^\"|\"$", "" );
      }
    }
    return null;
  }
}
