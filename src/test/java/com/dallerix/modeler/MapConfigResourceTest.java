/*
 * Runs one fixed scenario of map-point operations against two back ends, the HTTP endpoints under
 * map/gis with engine amap and MapConfigService's inner methods called directly with engine bmap.
 * Store hides which back end is used, so pointsJob asserts the same results for both. Each point
 * is a row of three strings, a name followed by two coordinates. The last test checks that every
 * operation refuses an empty engine with code 400.
 */
package com.dallerix.modeler;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

import com.dallerix.modeler.map.MapConfigService;
import com.dallerix.modeler.map.MapConfigServiceImpl;

public class MapConfigResourceTest extends HostTestSupport {

  /**
   * One call per operation name with the request body as text, returning the parsed reply.
   */
  interface Store {
    JSONObject run( String op, String body ) throws Exception;
  }

  /** The map-point jobs on one store: upsert, query, search, delete, empty. */
  private static void pointsJob( Store store ) throws Exception {
    assertEquals( 200, store.run( "updateBatch", "[[\"Beijing\",\"116.40\",\"39.90\"],[\"Shanghai\",\"121.47\",\"31.23\"]]" )
        .getInt( "code" ) );
    // A second update of Beijing replaces its coordinates instead of adding a row, as the
    // queryBatch below shows.
    assertEquals( 200, store.run( "updateBatch", "[[\"Beijing\",\"116.41\",\"39.91\"]]" ).getInt( "code" ) );
    assertEquals( "[[\"Beijing\",\"116.41\",\"39.91\"]]", store.run( "queryBatch", "[[\"Beijing\"]]" ).getJSONArray( "data" )
        .toString() );
    // Search matches a fragment of the name, so "Shang" finds Shanghai.
    assertEquals( "[[\"Shanghai\",\"121.47\",\"31.23\"]]", store.run( "search", "Shang" ).getJSONArray( "data" )
        .toString() );
    assertEquals( 200, store.run( "deleteBatch", "[[\"Beijing\"]]" ).getInt( "code" ) );
    // An empty search string lists every remaining point, here only Shanghai after Beijing's
    // deletion.
    assertEquals( "[[\"Shanghai\",\"121.47\",\"31.23\"]]", store.run( "search", "" ).getJSONArray( "data" ).toString() );
    // An empty batch is refused with 400.
    assertEquals( 400, store.run( "updateBatch", "[]" ).getInt( "code" ) );
    // Empty clears the store for that engine, so the following search finds zero rows.
    assertEquals( 200, store.run( "empty", "" ).getInt( "code" ) );
    assertEquals( 0, store.run( "search", "" ).getJSONArray( "data" ).length() );
  }

  @Test
  public void pointsInPluginModeOverHttp() throws Exception {
    pointsJob( new Store() {
      public JSONObject run( String op, String body ) throws Exception {
        return new JSONObject( send( "POST", API + "map/gis/" + op + "?engine=amap", "admin", "application/json", body )
            .body );
      }
    } );
  }

  @Test
  public void pointsInProductModeInTheGisTable() throws Exception {
    host();
    final MapConfigService service = new MapConfigServiceImpl();
    pointsJob( new Store() {
      public JSONObject run( String op, String body ) throws Exception {
        // Any other operation falls through to innerEmpty, which ignores the body.
        return "updateBatch".equals( op ) ? service.innerUpdateBatch( "bmap", body ) : "queryBatch".equals( op ) ? service
            .innerQueryBatch( "bmap", body ) : "search".equals( op ) ? service.innerSearch( "bmap", body ) : "deleteBatch"
                .equals( op ) ? service.innerDeleteBatch( "bmap", body ) : service.innerEmpty( "bmap" );
      }
    } );
  }

  @Test
  public void emptyEngineIsRefused() throws Exception {
    // The "[]" body is irrelevant here; only the empty engine parameter is under test.
    for ( String op : new String[] { "updateBatch", "deleteBatch", "queryBatch", "empty", "search" } ) {
      assertEquals( op, 400, new JSONObject( send( "POST", API + "map/gis/" + op + "?engine=", "admin", "application/json",
          "[]" ).body ).getInt( "code" ) );
    }
  }
}
