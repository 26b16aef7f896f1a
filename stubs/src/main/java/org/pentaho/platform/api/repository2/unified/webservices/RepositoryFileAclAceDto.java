// Stand-in for the host's ACL entry DTO: a user (type 0) or role (type 1) and its permission codes.
package org.pentaho.platform.api.repository2.unified.webservices;

import java.util.ArrayList;
import java.util.List;

public class RepositoryFileAclAceDto {
  private String recipient;
  private int recipientType;
  private List<Integer> permissions = new ArrayList<Integer>();
  private boolean modifiable = true;
  private String tenantPath;

  public String getRecipient() { return recipient; }
  public void setRecipient( String recipient ) { this.recipient = recipient; }
  public int getRecipientType() { return recipientType; }
  public void setRecipientType( int recipientType ) { this.recipientType = recipientType; }
  public List<Integer> getPermissions() { return permissions; }
  public void setPermissions( List<Integer> permissions ) { this.permissions = permissions; }
  public boolean isModifiable() { return modifiable; }
  public void setModifiable( boolean modifiable ) { this.modifiable = modifiable; }
  public String getTenantPath() { return tenantPath; }
  public void setTenantPath( String tenantPath ) { this.tenantPath = tenantPath; }
}
