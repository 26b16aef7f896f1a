// Stand-in for the OLAP engine's DataSourceResolver SPI: turns a DataSource name into a javax.sql.DataSource.
package mondrian.spi;

import javax.sql.DataSource;

public interface DataSourceResolver {
  DataSource lookup(String dataSourceName) throws Exception;
}
