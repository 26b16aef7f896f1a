// Stand-in for the host's role list bean.
package org.pentaho.platform.web.http.api.resources;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement( name = "roleList" )
public class RoleListWrapper {
  private List<String> roles = new ArrayList<String>();

  public RoleListWrapper() {
  }

  public RoleListWrapper( List<String> roles ) {
    this.roles = new ArrayList<String>( roles );
  }

  public List<String> getRoles() {
    return roles;
  }

  public void setRoles( List<String> roles ) {
    this.roles = roles;
  }
}
