// Stand-in for the host's catalog store: /etc/mondrian/<catalog>/schema.xml and the data node file "metadata"
// (URL-encoded datasourceInfo and definition "mondrian:/<catalog>").
package org.pentaho.platform.plugin.services.importexport.legacy;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.pentaho.platform.api.repository2.unified.IUnifiedRepository;
import org.pentaho.platform.api.repository2.unified.RepositoryFile;
import org.pentaho.platform.api.repository2.unified.data.node.DataNode;
import org.pentaho.platform.api.repository2.unified.data.node.NodeRepositoryFileData;

public class MondrianCatalogRepositoryHelper {
  private static final String ETC_MONDRIAN = "/etc/mondrian";
  private final IUnifiedRepository repository;

  public MondrianCatalogRepositoryHelper( IUnifiedRepository repository ) {
    this.repository = repository;
  }

  public void addHostedCatalog( InputStream schema, String catalogName, String dataSourceInfo ) throws Exception {
    RepositoryFile folder = repository.getFile( ETC_MONDRIAN + "/" + catalogName );
    if ( folder == null ) {
      folder = repository.createFile( repository.getFile( ETC_MONDRIAN ).getId(), catalogName, true, null, null );
    }
    put( folder, "schema.xml", IOUtils.toByteArray( schema ) );
    DataNode node = new DataNode( "catalog" );
    node.setProperty( "datasourceInfo", URLEncoder.encode( dataSourceInfo, "UTF-8" ) );
    node.setProperty( "definition", URLEncoder.encode( "mondrian:/" + catalogName, "UTF-8" ) );
    put( folder, "metadata", new NodeRepositoryFileData( node ) );
  }

  private void put( RepositoryFile folder, String name, Object data ) {
    RepositoryFile f = repository.getFile( folder.getPath() + "/" + name );
    if ( f == null ) {
      repository.createFile( folder.getId(), name, false, data, null );
    } else {
      repository.updateFile( f.getId(), data );
    }
  }

  public void deleteHostedCatalog( String catalogName ) {
    RepositoryFile folder = repository.getFile( ETC_MONDRIAN + "/" + catalogName );
    if ( folder != null ) {
      repository.deleteFile( folder.getId(), true, null );
    }
  }

  /** The catalog's files with content (schema.xml, annotations.xml ...) by name. */
  public Map<String, InputStream> getModrianSchemaFiles( String catalogName ) {
    Map<String, InputStream> files = new LinkedHashMap<String, InputStream>();
    RepositoryFile folder = repository.getFile( ETC_MONDRIAN + "/" + catalogName );
    for ( RepositoryFile f : folder == null ? new ArrayList<RepositoryFile>() : repository.getChildren( folder
        .getId() ) ) {
      byte[] data = repository.getDataForRead( f.getId(), byte[].class );
      if ( data != null ) {
        files.put( f.getName(), new ByteArrayInputStream( data ) );
      }
    }
    return files;
  }
}
