/*
 * Checks the role-assignment endpoints as admin and as another user. A PUT of two roles' logical
 * roles is read back from the logical role map, once filtered by prefix and once whole, and a user
 * other than admin is refused both calls.
 */
package com.dallerix.modeler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class UserRoleResourceTest extends HostTestSupport {

  /**
   * Finds the entry for role in the map's assignments array and returns its logicalRoles. A role
   * missing from the map gives null, so the toString calls below then fail the test with a
   * NullPointerException.
   */
  private static JSONArray rolesOf( String map, String role ) throws Exception {
    JSONArray assignments = new JSONObject( map ).getJSONArray( "assignments" );
    for ( int i = 0; i < assignments.length(); i++ ) {
      if ( role.equals( assignments.getJSONObject( i ).getString( "roleName" ) ) ) {
        return assignments.getJSONObject( i ).getJSONArray( "logicalRoles" );
      }
    }
    return null;
  }

  @Test
  public void assignedDatasourceRolesExpandAndShowFiltered() throws Exception {
    Reply put = send( "PUT", API + "userroledao/roleAssignments", "admin", "application/json",
        "{\"assignments\":[{\"roleName\":\"Report Author\",\"logicalRoles\":[\"com.dallerix.repository.create\"]},"
            + "{\"roleName\":\"Analyst\",\"logicalRoles\":[\"com.dallerix.modeler.datasource.security.manage\"]}]}" );
    assertEquals( 204, put.status );
    String filtered = get( API + "userroledao/logicalRoleMap?filter=com.dallerix", "admin" ).body;
    assertEquals( "[\"com.dallerix.repository.create\"]", rolesOf( filtered, "Report Author" ).toString() );
    assertEquals( "[\"com.dallerix.modeler.datasource.security.manage\"]", rolesOf( filtered, "Analyst" ).toString() );
    String all = get( API + "userroledao/logicalRoleMap", "admin" ).body;
    // Unfiltered, the same assignment also lists the org.pentaho name, and the body carries the
    // display text Manage Data Sources.
    assertTrue( rolesOf( all, "Report Author" ).toString().contains( "org.pentaho.repository.create" ) );
    assertTrue( all.contains( "Manage Data Sources" ) );
  }

  @Test
  public void nonAdministratorIsRefused() throws Exception {
    assertEquals( 403, get( API + "userroledao/logicalRoleMap", "suzy" ).status );
    assertEquals( 403, send( "PUT", API + "userroledao/roleAssignments", "suzy", "application/json",
        "{\"assignments\":[]}" ).status );
  }
}
