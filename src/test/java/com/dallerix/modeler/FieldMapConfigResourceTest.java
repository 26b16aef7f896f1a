/*
 * Checks per-table field maps under auth/fieldmap/ on sampledata: a comma-separated column list is
 * saved for a table, rewritten and extended through updateBatch, queried by table and deleted by
 * table.
 */
package com.dallerix.modeler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class FieldMapConfigResourceTest extends HostTestSupport {
  private static final String F = API + "auth/fieldmap/";

  /**
   * Field maps of one sampledata table, queried as admin.
   */
  private static JSONArray rows( String tbname ) throws Exception {
    return DictResourceTest.post( F + "query", "dbconn", "sampledata", "tbname", tbname ).getJSONArray( "data" );
  }

  @Test
  public void fieldMapsAreWrittenOneByOneAndInBatchQueriedAndDeleted() throws Exception {
    JSONObject one = DictResourceTest.post( F + "update", "dbconn", "sampledata", "schema", "public", "tbname", "fm_orders",
        "cols", "amount,region" );
    assertTrue( one.getBoolean( "success" ) );
    String id = one.getString( "id" );
    assertEquals( "amount,region", rows( "fm_orders" ).getJSONObject( 0 ).getString( "cols" ) );

    // The first item carries the existing id and rewrites fm_orders to amount; the second has no
    // id and adds fm_items; the reply holds one result per item.
    JSONArray batch = new JSONArray( send( "POST", F + "updateBatch", "admin", "application/json", "[{\"id\":\"" + id
        + "\",\"dbconn\":\"sampledata\",\"schema\":\"public\",\"tbname\":\"fm_orders\",\"cols\":\"amount\"},"
        + "{\"dbconn\":\"sampledata\",\"schema\":\"public\",\"tbname\":\"fm_items\",\"cols\":\"qty\"}]" ).body );
    assertEquals( 2, batch.length() );
    assertTrue( batch.getJSONObject( 1 ).getBoolean( "success" ) );
    assertEquals( "amount", rows( "fm_orders" ).getJSONObject( 0 ).getString( "cols" ) );
    assertEquals( "qty", rows( "fm_items" ).getJSONObject( 0 ).getString( "cols" ) );

    // Delete by connection and table removes fm_orders only, leaving fm_items; a delete with no
    // parameters is refused.
    assertTrue( DictResourceTest.post( F + "delete", "dbconn", "sampledata", "tbname", "fm_orders" ).getBoolean(
        "success" ) );
    assertEquals( 0, rows( "fm_orders" ).length() );
    assertEquals( 1, rows( "fm_items" ).length() );
    assertFalse( DictResourceTest.post( F + "delete" ).getBoolean( "success" ) );
  }
}
