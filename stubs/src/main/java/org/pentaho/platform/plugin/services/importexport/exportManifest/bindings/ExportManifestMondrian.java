// Stand-in for the host's manifest record of an OLAP catalog.
package org.pentaho.platform.plugin.services.importexport.exportManifest.bindings;

import org.pentaho.platform.plugin.services.importexport.exportManifest.Parameters;

public class ExportManifestMondrian {
  private String catalogName;
  private String file;
  private String annotationsFile;
  private boolean xmlaEnabled;
  private Parameters parameters = new Parameters();

  public String getCatalogName() { return catalogName; }
  public void setCatalogName( String catalogName ) { this.catalogName = catalogName; }
  public String getFile() { return file; }
  public void setFile( String file ) { this.file = file; }
  public String getAnnotationsFile() { return annotationsFile; }
  public void setAnnotationsFile( String annotationsFile ) { this.annotationsFile = annotationsFile; }
  public boolean isXmlaEnabled() { return xmlaEnabled; }
  public void setXmlaEnabled( boolean xmlaEnabled ) { this.xmlaEnabled = xmlaEnabled; }
  public Parameters getParameters() { return parameters; }
  public void setParameters( Parameters parameters ) { this.parameters = parameters; }
}
