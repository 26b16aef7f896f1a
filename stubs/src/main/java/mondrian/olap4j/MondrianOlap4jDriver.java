// Stand-in for the OLAP engine's JDBC driver for jdbc:mondrian: URLs: loads and checks the schema, opens its data source.
package mondrian.olap4j;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import javax.sql.DataSource;
import mondrian.olap.MondrianProperties;
import mondrian.olap.Util;
import mondrian.rolap.RolapConnectionProperties;
import mondrian.spi.DataSourceResolver;
import mondrian.spi.DynamicSchemaProcessor;
import mondrian.util.ParserUtil;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Accepts jdbc:mondrian: URLs, merges the URL's connect string with the info properties, loads the
 * schema text, and checks only that it parses as XML with a Schema root. It then returns a proxy
 * over a plain JDBC connection to the named data source. Unlike the engine's driver, it builds no
 * cube model and returns no olap4j OlapConnection, so only getCatalog() is answered from the
 * schema.
 */
public class MondrianOlap4jDriver implements Driver {
  private static final String PREFIX = "jdbc:mondrian:";

  static {
    try {
      DriverManager.registerDriver(new MondrianOlap4jDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  public boolean acceptsURL(String url) {
    return url != null && url.startsWith(PREFIX);
  }

  /**
   * Connect properties are the URL's "k=v;..." remainder plus info. The schema comes from CatalogContent, or from
   * Catalog (URL or file path); the DynamicSchemaProcessor class, if named, gets the schema text. The schema must
   * be well-formed XML with a Schema root. DataSource is resolved through the DataSourceResolverClass property
   * (else Jdbc, JdbcUser, JdbcPassword are used). The result wraps that JDBC connection; getCatalog() gives the
   * schema name.
   */
  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) {
      return null;
    }
    Util.PropertyList props = Util.parseConnectString(url.substring(PREFIX.length()));
    if (info != null) {
      for (Map.Entry<Object, Object> e : info.entrySet()) {
        props.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
      }
    }
    String schema = props.get(RolapConnectionProperties.CatalogContent.name());
    if (schema == null || schema.trim().isEmpty()) {
      schema = readCatalog(props.get(RolapConnectionProperties.Catalog.name()));
    }
    String processor = props.get(RolapConnectionProperties.DynamicSchemaProcessor.name());
    if (processor != null && !processor.trim().isEmpty()) {
      try {
        schema = ((DynamicSchemaProcessor) newInstance(processor.trim())).processSchema(schema, props);
      } catch (Exception e) {
        throw new SQLException("Dynamic schema processor " + processor + " failed: " + e.getMessage(), e);
      }
    }
    final String schemaName = checkSchema(schema);
    final Connection jdbc = open(props);
    // Every other Connection call, apart from equals, goes straight to the JDBC connection, so its
    // metadata and statements describe the relational database, not cubes as with the engine.
    return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class},
        new InvocationHandler() {
          public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            if (m.getName().equals("getCatalog") && args == null) {
              return schemaName;
            }
            if (m.getName().equals("equals") && args != null && args.length == 1) {
              return proxy == args[0];
            }
            try {
              return m.invoke(jdbc, args);
            } catch (InvocationTargetException e) {
              throw e.getCause();
            }
          }
        });
  }

  private static String readCatalog(String catalog) throws SQLException {
    if (catalog == null || catalog.trim().isEmpty()) {
      throw new SQLException("Connect string must contain property 'Catalog' or 'CatalogContent'");
    }
    try {
      InputStream in;
      try {
        in = new URL(catalog).openStream();
      } catch (MalformedURLException e) {
        in = new java.io.FileInputStream(new File(catalog));
      }
      try {
        return IOUtils.toString(in, StandardCharsets.UTF_8);
      } finally {
        in.close();
      }
    } catch (Exception e) {
      throw new SQLException("Cannot read catalog '" + catalog + "': " + e.getMessage(), e);
    }
  }

  private static String checkSchema(String schema) throws SQLException {
    JSONObject root;
    try {
      root = ParserUtil.toJson(schema);
    } catch (Exception e) {
      throw new SQLException("Schema is not well-formed XML: " + e.getMessage(), e);
    }
    if (root.optJSONObject("Schema") == null) {
      throw new SQLException("Schema root element must be <Schema>, not <" + root.keys().next() + ">");
    }
    return root.optJSONObject("Schema").optString("-name");
  }

  private static Connection open(Util.PropertyList props) throws SQLException {
    String ds = props.get(RolapConnectionProperties.DataSource.name());
    try {
      if (ds != null && !ds.isEmpty()) {
        MondrianProperties.Property resolverClass = MondrianProperties.instance().DataSourceResolverClass;
        String cls = resolverClass.get();
        if (cls == null || cls.trim().isEmpty()) {
          throw new SQLException("No data source resolver: set " + resolverClass.getPath());
        }
        DataSource source = ((DataSourceResolver) newInstance(cls.trim())).lookup(ds);
        if (source == null) {
          throw new SQLException("Data source '" + ds + "' not found");
        }
        return source.getConnection();
      }
      String jdbc = props.get(RolapConnectionProperties.Jdbc.name());
      if (jdbc == null || jdbc.isEmpty()) {
        throw new SQLException("Connect string must contain property 'DataSource' or 'Jdbc'");
      }
      return DriverManager.getConnection(jdbc, props.get(RolapConnectionProperties.JdbcUser.name()),
          props.get(RolapConnectionProperties.JdbcPassword.name()));
    } catch (SQLException e) {
      throw e;
    } catch (Exception e) {
      throw new SQLException("Cannot open data source '" + ds + "': " + e.getMessage(), e);
    }
  }

  private static Object newInstance(String className) throws Exception {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    Class<?> c;
    try {
      c = Class.forName(className, true, loader != null ? loader : MondrianOlap4jDriver.class.getClassLoader());
    } catch (ClassNotFoundException e) {
      c = Class.forName(className);
    }
    return c.getDeclaredConstructor().newInstance();
  }

  /**
   * Reports no properties, where the engine's driver describes its connect properties.
   */
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() {
    return 1;
  }

  public int getMinorVersion() {
    return 0;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
