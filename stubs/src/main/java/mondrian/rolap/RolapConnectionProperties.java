// Stand-in for the OLAP engine's connect-string property names.
package mondrian.rolap;

public enum RolapConnectionProperties {
  Provider, Jdbc, JdbcUser, JdbcPassword, Catalog, CatalogContent, DataSource, DynamicSchemaProcessor, Role
}
