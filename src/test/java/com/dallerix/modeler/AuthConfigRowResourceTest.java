/*
 * Checks the row-permission group endpoints under auth/row/ over HTTP. A group on the sampledata
 * connection holds a list of table filters (configList) and a list of users or roles it is granted
 * to (grantedList). The tests create groups, read them whole or list by list, and replace or keep
 * their lists on update. They also check that a non-manager's delete and edits of a locked group
 * are refused, and that grants stay apart per group and connection.
 */
package com.dallerix.modeler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AuthConfigRowResourceTest extends HostTestSupport {
  private static final String R = API + "auth/row/";

  private static JSONObject post( String path, String user, String body ) throws Exception {
    return new JSONObject( send( "POST", R + path, user, "application/json", body ).body );
  }

  /**
   * Builds a group's JSON on sampledata with description east; a null id leaves the id out so the
   * service creates a new group, and configs and grants are inserted as raw JSON arrays.
   */
  private static String group( String id, String configs, String grants ) {
    return "{" + ( id == null ? "" : "\"id\":\"" + id + "\"," ) + "\"dbconn\":\"sampledata\",\"desc\":\"east\","
        + "\"configList\":" + configs + ",\"grantedList\":" + grants + "}";
  }

  /**
   * Creates a group with one filter, region='east' on public.orders, granted to user suzy, and
   * returns the new id.
   */
  private static String created() throws Exception {
    return post( "update", "admin", group( null, "[{\"schema\":\"public\",\"tbname\":\"orders\",\"rows\":\"region='east'\","
        + "\"sql\":\"\"}]", "[{\"name\":\"suzy\",\"type\":\"0\"}]" ) ).getString( "id" );
  }

  @Test
  public void groupIsWrittenQueriedAndRewritten() throws Exception {
    String id = created();
    // config/query and granted/query select by connection and group_id rather than by id.
    String ids = "{\"dbconn\":\"sampledata\",\"group_id\":\"" + id + "\"}";
    JSONArray groups = post( "query", "admin", "{\"id\":\"" + id + "\",\"withConfig\":true,\"withGranted\":true}" )
        .getJSONArray( "data" );
    assertEquals( "sampledata", groups.getJSONObject( 0 ).getString( "dbconn" ) );
    assertEquals( "region='east'", groups.getJSONObject( 0 ).getJSONArray( "configList" ).getJSONObject( 0 ).getString(
        "rows" ) );
    assertEquals( "suzy", groups.getJSONObject( 0 ).getJSONArray( "grantedList" ).getJSONObject( 0 ).getString( "name" ) );
    assertEquals( "orders", post( "config/query", "admin", ids ).getJSONArray( "data" ).getJSONObject( 0 ).getString(
        "tbname" ) );
    assertEquals( "suzy", post( "granted/query", "admin", ids ).getJSONArray( "data" ).getJSONObject( 0 ).getString(
        "name" ) );

    // An update with both lists present replaces them: the empty configList removes the orders
    // filter and the grant moves from suzy to role Power User.
    assertTrue( post( "update", "admin", group( id, "[]", "[{\"name\":\"Power User\",\"type\":\"1\"}]" ) ).getBoolean(
        "success" ) );
    assertEquals( 0, post( "config/query", "admin", ids ).getJSONArray( "data" ).length() );
    JSONArray grants = post( "granted/query", "admin", ids ).getJSONArray( "data" );
    assertEquals( 1, grants.length() );
    assertEquals( "Power User", grants.getJSONObject( 0 ).getString( "name" ) );
  }

  @Test
  public void deleteBatchIsRefusedForNonManagerAndDoneForAdmin() throws Exception {
    String id = created();
    String batch = "[{\"id\":\"" + id + "\",\"dbconn\":\"sampledata\"}]";
    // suzy's refusal comes as a per-item result whose msg names the connection; the following
    // query shows the group is untouched.
    JSONObject refused = post( "deleteBatch", "suzy", batch ).getJSONArray( "data" ).getJSONObject( 0 );
    assertFalse( refused.getBoolean( "success" ) );
    assertEquals( "No administrative privileges:sampledata", refused.getString( "msg" ) );
    assertEquals( 1, post( "query", "admin", "{\"id\":\"" + id + "\"}" ).getJSONArray( "data" ).length() );

    assertTrue( post( "deleteBatch", "admin", batch ).getJSONArray( "data" ).getJSONObject( 0 ).getBoolean( "success" ) );
    assertEquals( 0, post( "query", "admin", "{\"id\":\"" + id + "\"}" ).getJSONArray( "data" ).length() );
    // Deleting the group also removes its filters.
    assertEquals( 0, post( "config/query", "admin", "{\"dbconn\":\"sampledata\",\"group_id\":\"" + id + "\"}" )
        .getJSONArray( "data" ).length() );
  }

  @Test
  public void lockedGroupIsRefusedAndOmittedListsAreKept() throws Exception {
    String id = created();
    String ids = "{\"dbconn\":\"sampledata\",\"group_id\":\"" + id + "\"}";
    // An update with neither list leaves both as they were: one filter and one grant remain.
    assertTrue( post( "update", "admin", "{\"id\":\"" + id + "\",\"dbconn\":\"sampledata\",\"desc\":\"west\"}" )
        .getBoolean( "success" ) );
    assertEquals( 1, post( "config/query", "admin", ids ).getJSONArray( "data" ).length() );
    assertEquals( 1, post( "granted/query", "admin", ids ).getJSONArray( "data" ).length() );

    // A group created with editable "0" is accepted, but a later update of it is refused and the
    // flag stays "0".
    String locked = post( "update", "admin", "{\"dbconn\":\"sampledata\",\"editable\":\"0\",\"configList\":[],"
        + "\"grantedList\":[]}" ).getString( "id" );
    assertFalse( post( "update", "admin", group( locked, "[]", "[]" ) ).getBoolean( "success" ) );
    assertEquals( "0", post( "query", "admin", "{\"id\":\"" + locked + "\"}" ).getJSONArray( "data" ).getJSONObject( 0 )
        .getString( "editable" ) );
  }

  @Test
  public void grantsAreReadForTheirOwnGroupAndConnection() throws Exception {
    String id = created();
    // A second group granted to tiffany exists on the same connection; the first group's grants
    // must still list only suzy, and a different dbconn finds none for its id.
    post( "update", "admin", group( null, "[]", "[{\"name\":\"tiffany\",\"type\":\"0\"}]" ) );
    JSONArray granted = post( "config/query", "admin", "{\"dbconn\":\"sampledata\",\"group_id\":\"" + id
        + "\",\"withGranted\":true}" ).getJSONArray( "data" ).getJSONObject( 0 ).getJSONArray( "grantedList" );
    assertEquals( 1, granted.length() );
    assertEquals( "suzy", granted.getJSONObject( 0 ).getString( "name" ) );
    assertEquals( 0, post( "granted/query", "admin", "{\"dbconn\":\"datafor\",\"group_id\":\"" + id + "\"}" )
        .getJSONArray( "data" ).length() );
  }
}
