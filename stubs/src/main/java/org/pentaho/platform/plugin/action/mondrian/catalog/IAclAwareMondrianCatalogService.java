// Stand-in for the host's marker of a catalog service that keeps ACLs on catalogs.
package org.pentaho.platform.plugin.action.mondrian.catalog;

public interface IAclAwareMondrianCatalogService extends IMondrianCatalogService {
}
