/*
 * Adds only the ACL-aware catalog marker interface to CatalogService's behaviour.
 */
package com.dallerix.modeler.datasource.api;

import org.pentaho.platform.plugin.action.mondrian.catalog.IAclAwareMondrianCatalogService;

public class AclCatalogService extends CatalogService implements IAclAwareMondrianCatalogService {
}
