// Stand-in for the host's file adapter: a repository file as its DTO.
package org.pentaho.platform.repository2.unified.webservices;

import org.pentaho.platform.api.repository2.unified.RepositoryFile;
import org.pentaho.platform.api.repository2.unified.webservices.RepositoryFileDto;

/**
 * Copies only some of the file's fields into its DTO; the host's adapter also carries others, such
 * as the description, locale, version and lock state.
 */
public class RepositoryFileAdapter {
  public static RepositoryFileDto marshal( RepositoryFile f, boolean includeAcls ) {
    RepositoryFileDto dto = new RepositoryFileDto();
    dto.setId( String.valueOf( f.getId() ) );
    dto.setName( f.getName() );
    dto.setPath( f.getPath() );
    dto.setTitle( f.getTitle() );
    dto.setFolder( f.isFolder() );
    dto.setHidden( f.isHidden() );
    dto.setFileSize( f.getFileSize() );
    dto.setOwner( f.getOwner() );
    dto.setCreatedDate( String.valueOf( f.getCreatedDate().getTime() ) );
    dto.setLastModifiedDate( String.valueOf( f.getLastModifiedDate().getTime() ) );
    if ( f.getDeletedDate() != null ) {
      dto.setDeletedDate( String.valueOf( f.getDeletedDate().getTime() ) );
      dto.setOriginalParentFolderPath( f.getOriginalParentFolderPath() );
    }
    if ( includeAcls ) {
      dto.setRepositoryFileAclDto( new RepositoryFileAclAdapter().marshal( f.getAcl() ) );
    }
    return dto;
  }
}
