/*
 * Extends a Mondrian catalog with an optional display title: the four-argument constructor leaves
 * it unset, while the five-argument one stores it, and getTitle returns it.
 */
package com.dallerix.modeler.mondrian;

import org.pentaho.platform.plugin.action.mondrian.catalog.MondrianCatalog;
import org.pentaho.platform.plugin.action.mondrian.catalog.MondrianSchema;

public class ModelerMondrianCatalog extends MondrianCatalog {
  
  /**
   * Stays null when the catalog is built through the constructor without a title.
   */
  private String title;
  
  public ModelerMondrianCatalog(final String name, final String dataSourceInfo, final String definition, final MondrianSchema mondrianSchema)  {
    super(name, dataSourceInfo, definition, mondrianSchema);
  }
  
  public ModelerMondrianCatalog(final String name, final String title, final String dataSourceInfo, final String definition, final MondrianSchema mondrianSchema)  {
    super(name, dataSourceInfo, definition, mondrianSchema);
    this.title = title;
  }
  
  public String getTitle() {
    return title;
  }
}
