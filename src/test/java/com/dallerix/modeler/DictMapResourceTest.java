/*
 * Checks field-to-dictionary mappings under dictmap/. A type-2 SQL dictionary is created first,
 * then mapped onto public.dm_customers.gender of sampledata. The mapping is rewritten, read as a
 * code map over HTTP and through fetchMap in-process, and deleted.
 */
package com.dallerix.modeler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class DictMapResourceTest extends HostTestSupport {
  private static final String M = API + "dictmap/";

  @Test
  public void mappingIsWrittenQueriedMappedAndDeleted() throws Exception {
    DictResourceTest.post( API + "dict/update", "name", "d_map", "type", "2", "dbconn", "sampledata", "detail",
        DictResourceTest.GENDER_SQL, "default", "?" );
    // where selects the mapping by its column; mapping is the same plus the dictionary name and a
    // type, all as name/value pairs.
    String[] where = { "dbconn", "sampledata", "schema", "public", "table", "dm_customers", "field", "gender" };
    String[] mapping = { "dict", "d_map", "type", "3", "dbconn", "sampledata", "schema", "public", "table", "dm_customers",
      "field", "gender" };
    assertTrue( DictResourceTest.post( M + "update", mapping ).getBoolean( "success" ) );
    JSONArray rows = DictResourceTest.post( M + "query", where ).getJSONArray( "data" );
    assertEquals( 1, rows.length() );
    String id = rows.getJSONObject( 0 ).getString( "id" );
    // Index 3 holds the value of the type pair, so this turns the mapping's type from 3 to 2
    // before the id-prefixed update rewrites it.
    mapping[3] = "2";
    assertTrue( DictResourceTest.post( M + "update", concat( new String[] { "id", id }, mapping ) ).getBoolean( "success" ) );
    JSONObject data = DictResourceTest.post( M + "data", where ).getJSONArray( "data" ).getJSONObject( 0 );
    assertEquals( "2", data.getString( "type" ) );
    assertEquals( "Male", data.getJSONObject( "map" ).getString( "M" ) );

    Map<String, String> map = new DictMapResource().fetchMap( null, null, "2", "sampledata", "public", "dm_customers",
        null );
    assertEquals( "Female", map.get( "F" ) );
    // fetchMap finds the type-2 mapping and resolves codes through its dictionary; asking for type
    // 1 on the same table yields null.
    assertEquals( null, new DictMapResource().fetchMap( null, null, "1", "sampledata", "public", "dm_customers", null ) );

    assertTrue( DictResourceTest.post( M + "delete", "id", id ).getBoolean( "success" ) );
    assertEquals( 0, DictResourceTest.post( M + "query", where ).getJSONArray( "data" ).length() );
    assertFalse( DictResourceTest.post( M + "delete" ).getBoolean( "success" ) );
  }

  /**
   * Returns a then b in one new array, used to put the id pair first.
   */
  private static String[] concat( String[] a, String[] b ) {
    String[] all = new String[a.length + b.length];
    System.arraycopy( a, 0, all, 0, a.length );
    System.arraycopy( b, 0, all, a.length, b.length );
    return all;
  }
}
