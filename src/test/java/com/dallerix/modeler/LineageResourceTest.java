/*
 * Tests the lineage endpoints, which report the published catalogs that use a connection and the
 * files whose "schemas" metadata names a catalog. A one-time setup publishes two catalogs on two
 * connections and imports four files into a shared folder and the admin home folder. It then
 * replaces one shared file's ACL with an empty, non-inheriting one. Each test reads a reply per
 * user and compares the sorted file paths in "files" with those reported apart in "otherFiles"
 * when includeOthers is set.
 */
package com.dallerix.modeler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Which published catalogs use a connection, and which .datafor files name them in their metadata. */
public class LineageResourceTest extends HostTestSupport {
  /**
   * Base of the lineage endpoints; the tests append "connection?..." or "schema...".
   */
  private static final String L = API + "lineage/";
  private static final String JSON = "application/json";

  /**
   * Runs once for the class, and its steps depend on their order: the folder must exist before
   * files are imported into it, and a file must exist before its ACL is replaced.
   */
  @BeforeClass
  public static void catalogsAndFiles() throws Exception {
    publish( "LinSales", "sampledata" );
    publish( "LinConfig", "datafor" );
    // Creates /public/lin first, since the imports below target it.
    send( "POST", API + "repo/dirs/add?pathId=" + enc( "/public/lin" ), "admin", JSON, "" );
    // Both shared.datafor and hidden.datafor name LinSales; mine.datafor names both catalogs;
    // other.datafor names a catalog that is never published, so it should show up in no reply.
    file( "/public/lin", "shared.datafor", "[\"LinSales\"]" );
    file( "/public/lin", "hidden.datafor", "[\"LinSales\"]" );
    file( "/home/admin", "mine.datafor", "[\"LinSales\",\"LinConfig\"]" );
    file( "/public/lin", "other.datafor", "[\"Elsewhere\"]" );
    // Repository ids use colons where paths use slashes; the ACL has no entries and does not
    // inherit, and the tests expect suzy to get hidden.datafor only under otherFiles.
    send( "PUT", API + "repo/files/acl?pathId=" + enc( ":public:lin:hidden.datafor" ), "admin", JSON,
        "{\"owner\":\"admin\",\"entriesInheriting\":false,\"aces\":[]}" );
  }

  /**
   * Publishes an empty Schema document as the catalog, bound to the given connection through the
   * DataSource parameter; overwrite=true lets a rerun replace it, and the reply must contain
   * "true".
   */
  private static void publish( String catalog, String connection ) throws Exception {
    assertTrue( multipart( API + "mondrian/postAnalysis", "admin", ( "<Schema name=\"" + catalog + "\"/>" ).getBytes(
        StandardCharsets.UTF_8 ), "catalogName", catalog, "parameters", "DataSource=" + connection
          + ";Provider=mondrian", "overwrite", "true", "uploadAnalysis", catalog + ".xml" ).body.contains( "true" ) );
  }

  /**
   * Imports a file holding "{}" and then sets its "schemas" metadata to the given JSON array text.
   */
  private static void file( String folder, String name, String schemas ) throws Exception {
    multipart( API + "repo/files/import", "admin", "{}".getBytes( StandardCharsets.UTF_8 ), "importDir", folder,
        "fileUpload", name );
    // Turns the path into a repository id, e.g. "/public/lin" and "shared.datafor" give
    // ":public:lin:shared.datafor".
    String id = ( folder + "/" + name ).replace( '/', ':' );
    send( "PUT", API + "repo/files/metadata", "admin", JSON, new JSONObject().put( id, new JSONArray().put(
        new JSONObject().put( "key", "schemas" ).put( "value", schemas ) ) ).toString() );
  }

  /**
   * Collects the "path" of each object under key into a TreeSet, so the result is sorted and free
   * of duplicates whatever order the reply uses; a missing key throws.
   */
  private static String paths( JSONObject piece, String key ) throws Exception {
    Set<String> paths = new TreeSet<String>();
    JSONArray files = piece.getJSONArray( key );
    for ( int i = 0; i < files.length(); i++ ) {
      paths.add( files.getJSONObject( i ).getString( "path" ) );
    }
    return String.join( ",", paths );
  }

  /** The schema entry of that name under the only connection of the reply. */
  private static JSONObject schemaOf( String user, String query, String name ) throws Exception {
    JSONArray data = new JSONObject( get( L + "connection?" + query, user ).body ).getJSONArray( "data" );
    // The query names one connection, so exactly one entry is expected.
    assertEquals( 1, data.length() );
    JSONArray schemas = data.getJSONObject( 0 ).getJSONArray( "schemas" );
    for ( int i = 0; i < schemas.length(); i++ ) {
      if ( name.equals( schemas.getJSONObject( i ).getString( "name" ) ) ) {
        return schemas.getJSONObject( i );
      }
    }
    // Fails the test instead of returning null when no schema has that name.
    throw new AssertionError( name + " not in " + schemas );
  }

  @Test
  public void connectionListsItsCatalogsAndTheirFiles() throws Exception {
    // The admin sees all three files naming LinSales, including the hidden one and the one in the
    // admin home folder.
    JSONObject admin = schemaOf( "admin", "connection=sampledata&includeFiles=true", "LinSales" );
    assertEquals( "sampledata", admin.getJSONObject( "dataSource" ).getString( "name" ) );
    assertEquals( "/home/admin/mine.datafor,/public/lin/hidden.datafor,/public/lin/shared.datafor", paths( admin,
        "files" ) );
    // For suzy, the readable file goes to "files" and the hidden one to "otherFiles"; mine.datafor
    // in the admin home appears in neither list.
    JSONObject suzy = schemaOf( "suzy", "connection=sampledata&includeFiles=true&includeOthers=true", "LinSales" );
    assertEquals( "/public/lin/shared.datafor", paths( suzy, "files" ) );
    assertEquals( "/public/lin/hidden.datafor", paths( suzy, "otherFiles" ) );
    JSONObject config = schemaOf( "admin", "connection=datafor", "LinConfig" );
    // Without includeFiles the schema entry carries no "files" key at all.
    assertFalse( config.has( "files" ) );
  }

  @Test
  public void schemaListsTheFilesThatNameIt() throws Exception {
    JSONObject suzy = new JSONObject( get( L + "schema?includeOthers=true&schema=LinSales", "suzy" ).body )
        .getJSONArray( "data" ).getJSONObject( 0 );
    assertEquals( "LinSales", suzy.getString( "schema" ) );
    assertEquals( "/public/lin/shared.datafor", paths( suzy, "files" ) );
    assertEquals( "/public/lin/hidden.datafor", paths( suzy, "otherFiles" ) );
    // The schema parameter also takes a URL-encoded JSON array of {"name":...} objects.
    JSONArray admin = new JSONObject( get( L + "schema?schema=" + enc( "[{\"name\":\"LinConfig\"}]" ), "admin" ).body )
        .getJSONArray( "data" );
    assertEquals( "/home/admin/mine.datafor", paths( admin.getJSONObject( 0 ), "files" ) );
    // With no schema parameter the reply still covers LinConfig.
    assertTrue( get( L + "schema", "admin" ).body.contains( "\"schema\":\"LinConfig\"" ) );
  }
}
