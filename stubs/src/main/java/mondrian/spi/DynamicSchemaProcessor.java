// Stand-in for the OLAP engine's DynamicSchemaProcessor SPI; this engine passes the schema XML text, not its URL.
package mondrian.spi;

import mondrian.olap.Util;

public interface DynamicSchemaProcessor {
  String processSchema(String schema, Util.PropertyList connectInfo) throws Exception;
}
