// Stand-in for the host's role binding structure: the assignments plus the logical roles' display names.
package org.pentaho.platform.web.http.api.resources;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SystemRolesMap extends LogicalRoleAssignments {
  private ArrayList<Setting> localizedRoleNames = new ArrayList<Setting>();

  public ArrayList<Setting> getLocalizedRoleNames() {
    return localizedRoleNames;
  }

  public void setLocalizedRoleNames( ArrayList<Setting> localizedRoleNames ) {
    this.localizedRoleNames = localizedRoleNames;
  }
}
