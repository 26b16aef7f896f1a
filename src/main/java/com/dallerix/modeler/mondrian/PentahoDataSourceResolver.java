package com.dallerix.modeler.mondrian;

import mondrian.spi.DataSourceResolver;

/**
 *
 * Exposes the Pentaho platform data source resolver as a Mondrian DataSourceResolver.
 *
 */
public class PentahoDataSourceResolver extends org.pentaho.platform.web.servlet.PentahoDataSourceResolver implements DataSourceResolver {
}
