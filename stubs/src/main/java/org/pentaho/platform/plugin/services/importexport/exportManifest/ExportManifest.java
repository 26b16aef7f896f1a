// Stand-in for the host's export manifest: the root folder, the exported paths and OLAP catalogs, written as XML.
package org.pentaho.platform.plugin.services.importexport.exportManifest;

import static org.apache.commons.lang.StringEscapeUtils.escapeXml;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.pentaho.platform.plugin.services.importexport.exportManifest.bindings.ExportManifestMondrian;

public class ExportManifest {
  private final Information information = new Information();
  private final List<String> entities = new ArrayList<String>();
  private final List<ExportManifestMondrian> mondrian = new ArrayList<ExportManifestMondrian>();

  public static class Information {
    private String rootFolder;

    public void setRootFolder( String rootFolder ) {
      this.rootFolder = rootFolder;
    }
  }

  public Information getManifestInformation() {
    return information;
  }

  public void add( String path ) {
    entities.add( path );
  }

  public void addMondrian( ExportManifestMondrian catalog ) {
    mondrian.add( catalog );
  }

  /**
   * Only the root folder, the paths and the catalog records are written, by hand; the host's
   * manifest is marshalled with JAXB and records each entity's metadata and ACL, not just its
   * path.
   */
  public void toXml( OutputStream out ) throws IOException {
    StringBuilder sb = new StringBuilder( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ExportManifest>" );
    sb.append( "<ExportManifestInformation rootFolder=\"" ).append( escapeXml( information.rootFolder ) ).append( "\"/>" );
    for ( String path : entities ) {
      sb.append( "<ExportManifestEntity path=\"" ).append( escapeXml( path ) ).append( "\"/>" );
    }
    for ( ExportManifestMondrian m : mondrian ) {
      sb.append( "<ExportManifestMondrian catalogName=\"" ).append( escapeXml( m.getCatalogName() ) ).append(
          "\" file=\"" ).append( escapeXml( m.getFile() ) ).append( "\" xmlaEnabled=\"" ).append( m.isXmlaEnabled() );
      if ( m.getAnnotationsFile() != null ) {
        sb.append( "\" annotationsFile=\"" ).append( escapeXml( m.getAnnotationsFile() ) );
      }
      sb.append( "\">" );
      for ( Map.Entry<String, String> p : m.getParameters().entrySet() ) {
        sb.append( "<parameter key=\"" ).append( escapeXml( p.getKey() ) ).append( "\" value=\"" ).append( escapeXml( p
            .getValue() ) ).append( "\"/>" );
      }
      sb.append( "</ExportManifestMondrian>" );
    }
    out.write( sb.append( "</ExportManifest>" ).toString().getBytes( StandardCharsets.UTF_8 ) );
  }
}
