/*
 * Runs one query config through its whole life: insert, update by the returned id, filtered query,
 * a bare delete that is refused, and delete by id. The query helper posts filter fields as admin
 * and returns only the data array, so each filter check is a length or field check on that array.
 */
package com.dallerix.modeler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class QueryConfigResourceTest extends HostTestSupport {

  private static JSONArray query( String form ) throws Exception {
    return new JSONObject( form( API + "query/query", "admin", form ).body ).getJSONArray( "data" );
  }

  @Test
  public void queryConfigsAreInsertedUpdatedQueriedAndDeleted() throws Exception {
    // The insert is made by a non-admin user, whose name the query later expects under add_by. The
    // reply carries the new id, which the update and delete use.
    JSONObject inserted = new JSONObject( form( API + "query/update", "suzy",
        "dbconn=sampledata&schema=qc&tbname=q1&sql=" + enc( "select 1 as one" ) ).body );
    assertTrue( inserted.getBoolean( "success" ) );
    String id = inserted.getString( "id" );
    // The update passes the id, changes the SQL and sets enable=0. That is why the schema and
    // table filter finds one row with the new SQL.
    assertTrue( new JSONObject( form( API + "query/update", "suzy", "id=" + id
        + "&dbconn=sampledata&schema=qc&tbname=q1&enable=0&sql=" + enc( "select 2 as two" ) ).body ).getBoolean(
            "success" ) );
    JSONArray found = query( "schema=qc&tbname=q1" );
    assertEquals( 1, found.length() );
    assertEquals( "select 2 as two", found.getJSONObject( 0 ).getString( "sql" ) );
    assertEquals( "suzy", found.getJSONObject( 0 ).getString( "add_by" ) );
    // The only row now has enable=0, so filtering on enable=1 returns nothing.
    assertEquals( 0, query( "schema=qc&enable=1" ).length() );

    // Delete with an empty form is refused; only the delete by id succeeds.
    assertFalse( new JSONObject( form( API + "query/delete", "admin", "" ).body ).getBoolean( "success" ) );
    assertTrue( new JSONObject( form( API + "query/delete", "admin", "id=" + id ).body ).getBoolean( "success" ) );
    assertEquals( 0, query( "schema=qc" ).length() );
  }
}
