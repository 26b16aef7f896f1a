// Stand-in for the host's ACL adapter: ACL to DTO and back.
package org.pentaho.platform.repository2.unified.webservices;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.platform.api.repository2.unified.RepositoryFileAcl;
import org.pentaho.platform.api.repository2.unified.webservices.RepositoryFileAclAceDto;
import org.pentaho.platform.api.repository2.unified.webservices.RepositoryFileAclDto;

public class RepositoryFileAclAdapter {
  public RepositoryFileAclDto marshal( RepositoryFileAcl acl ) {
    RepositoryFileAclDto dto = new RepositoryFileAclDto();
    dto.setOwner( acl.getOwner() );
    dto.setEntriesInheriting( acl.isEntriesInheriting() );
    for ( RepositoryFileAcl.Ace ace : acl.getAces() ) {
      RepositoryFileAclAceDto a = new RepositoryFileAclAceDto();
      a.setRecipient( ace.getRecipient() );
      a.setRecipientType( ace.getRecipientType() );
      a.setPermissions( new ArrayList<Integer>( ace.getPermissions() ) );
      a.setModifiable( ace.isModifiable() );
      dto.getAces().add( a );
    }
    return dto;
  }

  public RepositoryFileAcl unmarshal( RepositoryFileAclDto dto ) {
    List<RepositoryFileAcl.Ace> aces = new ArrayList<RepositoryFileAcl.Ace>();
    for ( RepositoryFileAclAceDto a : dto.getAces() == null ? new ArrayList<RepositoryFileAclAceDto>() : dto.getAces() ) {
      aces.add( new RepositoryFileAcl.Ace( a.getRecipient(), a.getRecipientType(), a.getPermissions(), a.isModifiable() ) );
    }
    return new RepositoryFileAcl( dto.getOwner(), dto.isEntriesInheriting(), aces );
  }
}
