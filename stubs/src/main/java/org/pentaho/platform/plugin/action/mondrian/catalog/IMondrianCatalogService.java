// Stand-in for the host's OLAP catalog service interface.
package org.pentaho.platform.plugin.action.mondrian.catalog;

import java.util.List;

import org.pentaho.platform.api.engine.IPentahoSession;

/**
 * Declares only some of the public interface's methods.
 */
public interface IMondrianCatalogService {
  List<MondrianCatalog> listCatalogs( IPentahoSession session, boolean jndiOnly );

  MondrianCatalog getCatalog( String name, IPentahoSession session );

  void removeCatalog( String name, IPentahoSession session );

  void reInit( IPentahoSession session ) throws MondrianCatalogServiceException;

  void addCatalog( MondrianCatalog catalog, boolean overwrite, IPentahoSession session )
    throws MondrianCatalogServiceException;
}
