/*
 * Checks the dictionary endpoints under dict/ and DictResource used in-process as a DictQuery.
 * Type-3 dictionaries hold a static JSON list and type-2 ones run SQL on a connection. The tests
 * write, query, delete and read them, and check defaults, the schema the SQL runs in and when
 * results are cached.
 */
package com.dallerix.modeler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import mondrian.util.DictQuery;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import com.dallerix.modeler.datasource.wizard.service.impl.ConnectionServiceImpl;
import com.dallerix.modeler.datasource.wizard.service.impl.MultitableDatasourceService;

public class DictResourceTest extends HostTestSupport {
  private static final String D = API + "dict/";
  /**
   * Two rows, code M labelled Male and F labelled Female; other test classes reuse it.
   */
  static final String GENDER_SQL = "select 'M' as code, 'Male' as label union all select 'F', 'Female'";

  /**
   * Posts URL-encoded name/value pairs as admin and parses the JSON reply; pairs must come in even
   * number and only the values are encoded, e.g. ("desc", "a b") gives desc=a+b.
   */
  static JSONObject post( String path, String... pairs ) throws Exception {
    StringBuilder body = new StringBuilder();
    for ( int i = 0; i < pairs.length; i += 2 ) {
      body.append( i > 0 ? "&" : "" ).append( pairs[i] ).append( '=' ).append( enc( pairs[i + 1] ) );
    }
    return new JSONObject( form( path, "admin", body.toString() ).body );
  }

  @Test
  public void dictionaryIsWrittenQueriedAndDeleted() throws Exception {
    assertTrue( post( D + "update", "name", "d_crud", "type", "1", "detail", "[]", "default", "?", "expire", "60" )
        .getBoolean( "success" ) );
    // A dictionary's id equals its name, so passing id d_crud rewrites the one just created
    // instead of adding another.
    assertTrue( post( D + "update", "id", "d_crud", "name", "d_crud", "type", "1", "detail", "[]", "desc", "changed" )
        .getBoolean( "success" ) );
    JSONArray rows = post( D + "query", "name", "d_crud" ).getJSONArray( "data" );
    assertEquals( 1, rows.length() );
    assertEquals( "d_crud", rows.getJSONObject( 0 ).getString( "id" ) );
    assertEquals( "changed", rows.getJSONObject( 0 ).getString( "desc" ) );
    assertTrue( post( D + "delete", "name", "d_crud" ).getBoolean( "success" ) );
    assertEquals( 0, post( D + "query", "name", "d_crud" ).getJSONArray( "data" ).length() );
    assertFalse( post( D + "delete" ).getBoolean( "success" ) );
  }

  @Test
  public void dataOfStaticListAndOfSqlOnConnection() throws Exception {
    post( D + "update", "name", "d_static", "type", "3", "detail", "[{\"code\":\"M\",\"value\":\"Male\"}]" );
    assertEquals( "Male", post( D + "data", "name", "d_static" ).getJSONArray( "data" ).getJSONObject( 0 ).getString(
        "value" ) );
    post( D + "update", "name", "d_sql", "type", "2", "dbconn", "sampledata", "schema", "public", "detail", GENDER_SQL );
    JSONObject data = post( D + "data", "name", "d_sql" );
    // A SQL dictionary's data reply also carries its config, including the connection.
    assertEquals( "sampledata", data.getJSONObject( "config" ).getString( "dbconn" ) );
    assertEquals( "Female", data.getJSONArray( "data" ).getJSONObject( 1 ).getString( "label" ) );
  }

  @Test
  public void dictQueryFetchesSqlAndJsonDictionaries() throws Exception {
    post( D + "update", "name", "d_fetch", "type", "2", "dbconn", "sampledata", "detail", GENDER_SQL, "default", "Unknown" );
    post( D + "update", "name", "d_json", "type", "3", "detail", "[{\"code\":\"A\",\"value\":\"Alpha\"}]" );
    DictQuery dicts = new DictResource();
    Map<String, String> gender = dicts.fetchDict( "d_fetch" );
    assertEquals( "Female", gender.get( "F" ) );
    // Two SQL rows give three entries and fetchDefault reads Unknown out of this same map, so the
    // map also holds the default; fetchValue falls back to it for unknown codes such as X.
    assertEquals( 3, gender.size() );
    assertEquals( "Male", dicts.fetchValue( "d_fetch", "M" ) );
    assertEquals( "Unknown", dicts.fetchValue( gender, "X" ) );
    assertEquals( "Unknown", dicts.fetchDefault( gender ) );
    assertEquals( "Alpha", dicts.fetchValue( "d_json", "A" ) );
    // current_schema() returning pg_catalog shows the SQL runs with the dictionary's schema as the
    // current one.
    post( D + "update", "name", "d_schema", "type", "2", "dbconn", "sampledata", "schema", "pg_catalog", "detail",
        "select current_schema() as code, 'x' as value" );
    assertTrue( dicts.fetchDict( "d_schema" ).containsKey( "pg_catalog" ) );
  }

  @Test
  public void dictionaryIsCachedOnlyOnceFilled() throws Exception {
    post( D + "update", "name", "d_late", "type", "2", "dbconn", "sampledata", "detail", "select code, value from d_late_items" );
    DictQuery dicts = new DictResource();
    // d_late_items does not exist yet, so this first fetch yields a single entry; the later lookup
    // of A must see the new table, so that result is not kept in the cache.
    assertEquals( 1, dicts.fetchDict( "d_late" ).size() );
    new MultitableDatasourceService().execSql( "CREATE TABLE d_late_items AS SELECT 'A' AS code, 'Alpha' AS value",
        new ConnectionServiceImpl().getConnectionByName( "sampledata" ) );
    assertEquals( "Alpha", dicts.fetchValue( "d_late", "A" ) );
  }
}
