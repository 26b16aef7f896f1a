// Stand-in for the host's bean binding a runtime role to logical roles.
package org.pentaho.platform.web.http.api.resources;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class LogicalRoleAssignment {
  private String roleName;
  private ArrayList<String> logicalRoles = new ArrayList<String>();
  private boolean immutable;

  public LogicalRoleAssignment() {
  }

  public LogicalRoleAssignment( String roleName, List<String> logicalRoles, boolean immutable ) {
    this.roleName = roleName;
    this.logicalRoles = new ArrayList<String>( logicalRoles );
    this.immutable = immutable;
  }

  public String getRoleName() {
    return roleName;
  }

  public void setRoleName( String roleName ) {
    this.roleName = roleName;
  }

  public ArrayList<String> getLogicalRoles() {
    return logicalRoles;
  }

  public void setLogicalRoles( ArrayList<String> logicalRoles ) {
    this.logicalRoles = logicalRoles;
  }

  public boolean isImmutable() {
    return immutable;
  }

  public void setImmutable( boolean immutable ) {
    this.immutable = immutable;
  }
}
