// Stand-in for the host's checked catalog service exception.
package org.pentaho.platform.plugin.action.mondrian.catalog;

public class MondrianCatalogServiceException extends Exception {
  public MondrianCatalogServiceException( String message ) {
    super( message );
  }
}
