// Stand-in for the host's ACL DTO: owner, inheritance and entries.
package org.pentaho.platform.api.repository2.unified.webservices;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RepositoryFileAclDto {
  private String owner;
  private int ownerType;
  private boolean entriesInheriting = true;
  private List<RepositoryFileAclAceDto> aces = new ArrayList<RepositoryFileAclAceDto>();

  public String getOwner() { return owner; }
  public void setOwner( String owner ) { this.owner = owner; }
  public int getOwnerType() { return ownerType; }
  public void setOwnerType( int ownerType ) { this.ownerType = ownerType; }
  public boolean isEntriesInheriting() { return entriesInheriting; }
  public void setEntriesInheriting( boolean entriesInheriting ) { this.entriesInheriting = entriesInheriting; }
  public List<RepositoryFileAclAceDto> getAces() { return aces; }
  public void setAces( List<RepositoryFileAclAceDto> aces ) { this.aces = aces; }
}
