// Stand-in for the host's tree adapter: a repository tree as its DTO.
package org.pentaho.platform.repository2.unified.webservices;

import java.util.ArrayList;

import org.pentaho.platform.api.repository2.unified.RepositoryFileTree;
import org.pentaho.platform.api.repository2.unified.RepositoryRequest;
import org.pentaho.platform.api.repository2.unified.webservices.RepositoryFileTreeDto;

public class RepositoryFileTreeAdapter {
  private final RepositoryRequest request;

  public RepositoryFileTreeAdapter( RepositoryRequest request ) {
    this.request = request;
  }

  public RepositoryFileTreeDto marshal( RepositoryFileTree tree ) {
    RepositoryFileTreeDto dto = new RepositoryFileTreeDto();
    dto.setFile( RepositoryFileAdapter.marshal( tree.getFile(), request.isIncludeAcls() ) );
    dto.setChildren( new ArrayList<RepositoryFileTreeDto>() );
    for ( RepositoryFileTree child : tree.getChildren() ) {
      dto.getChildren().add( marshal( child ) );
    }
    return dto;
  }
}
