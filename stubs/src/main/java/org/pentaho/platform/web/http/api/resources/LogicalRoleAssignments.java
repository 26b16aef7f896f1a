// Stand-in for the host's list of logical role assignments.
package org.pentaho.platform.web.http.api.resources;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class LogicalRoleAssignments {
  private ArrayList<LogicalRoleAssignment> assignments = new ArrayList<LogicalRoleAssignment>();

  public ArrayList<LogicalRoleAssignment> getAssignments() {
    return assignments;
  }

  public void setAssignments( ArrayList<LogicalRoleAssignment> assignments ) {
    this.assignments = assignments;
  }
}
