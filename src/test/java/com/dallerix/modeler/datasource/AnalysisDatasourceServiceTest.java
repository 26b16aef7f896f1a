/*
 * Publishes Mondrian catalogs through the REST endpoints as several users and checks the status
 * codes. It then recaptions a catalog and swaps its connection parameters, and reads the changes
 * back through checkexists and the list. Other tests replace a catalog's ACL before an overwrite
 * and send schemas to verify.
 */
package com.dallerix.modeler.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import com.dallerix.modeler.HostTestSupport;

public class AnalysisDatasourceServiceTest extends HostTestSupport {
  private static final String SCHEMA = "<Schema name=\"Sales\" metamodelVersion=\"4.0\"><PhysicalSchema>"
      + "<Table name=\"orders\"/></PhysicalSchema></Schema>";

  /**
   * Uploads SCHEMA as multipart data under the file name sales.mondrian.xml, with the catalog
   * name, connection parameters and overwrite flag as text fields, and parses the reply body as
   * JSON.
   */
  private static JSONObject publish( String user, String catalog, String overwrite ) throws Exception {
    return new JSONObject( multipart( API + "mondrian/postAnalysis", user, SCHEMA.getBytes( StandardCharsets.UTF_8 ),
        "catalogName", catalog, "parameters", "DataSource=sampledata;Provider=mondrian", "overwrite", overwrite,
        "uploadAnalysis", "sales.mondrian.xml" ).body );
  }

  /**
   * Reads the whole catalog list with access maps as admin and returns the entry with the given
   * name, or null when none has it.
   */
  private static JSONObject listed( String name ) throws Exception {
    JSONArray list = new JSONObject( get( API + "mondrian/list?includeAccessMap=true", "admin" ).body ).getJSONArray(
        "data" );
    for ( int i = 0; i < list.length(); i++ ) {
      if ( name.equals( list.getJSONObject( i ).getString( "name" ) ) ) {
        return list.getJSONObject( i );
      }
    }
    return null;
  }

  @Test
  public void catalogsArePublishedRecaptionedReparameterisedCheckedAndListed() throws Exception {
    assertTrue( publish( "suzy", "SalesCat", "false" ).getBoolean( "success" ) );
    // A second publish of the same name without overwrite is refused with status 8. Tiffany's
    // publish below gets 5, and a cut-off schema gets 2.
    JSONObject again = publish( "suzy", "SalesCat", "false" );
    assertFalse( again.getBoolean( "success" ) );
    assertEquals( 8, again.getInt( "status" ) );
    assertEquals( 5, publish( "tiffany", "OtherCat", "true" ).getInt( "status" ) );
    assertEquals( 2, new JSONObject( multipart( API + "mondrian/postAnalysis", "suzy", "<Schema".getBytes(
        StandardCharsets.UTF_8 ), "catalogName", "BadCat", "uploadAnalysis", "bad.xml" ).body ).getInt( "status" ) );
    // With overwrite true, admin replaces the catalog suzy published, so the steps below act on
    // that copy.
    assertTrue( publish( "admin", "SalesCat", "true" ).getBoolean( "success" ) );

    // An empty caption is refused; the next call sets it to Sales Figures, sent URL-encoded.
    assertFalse( new JSONObject( form( API + "mondrian/recaption", "admin", "catalogName=SalesCat&catalogCaption=" )
        .body ).getBoolean( "success" ) );
    assertTrue( new JSONObject( form( API + "mondrian/recaption", "admin",
        "catalogName=SalesCat&catalogCaption=Sales%20Figures" ).body ).getBoolean( "success" ) );
    assertTrue( new JSONObject( form( API + "mondrian/changeParameters", "admin", "catalogName=SalesCat&parameters="
        + enc( "DataSource=datafor;Provider=mondrian" ) ).body ).getBoolean( "success" ) );

    assertTrue( get( API + "mondrian/checkexists?name=SalesCat", "suzy" ).body.contains( "\"exists\":true" ) );
    assertTrue( get( API + "mondrian/checkexists?name=NoSuchCat", "suzy" ).body.contains( "\"exists\":false" ) );
    JSONObject catalog = listed( "SalesCat" );
    assertEquals( "Sales Figures", catalog.getString( "caption" ) );
    assertEquals( "datafor", catalog.getJSONObject( "dataSource" ).getString( "name" ) );
    // The list must show all three changes: the new caption, the connection name taken from the
    // new DataSource parameter, and key 4 of the access map set for admin.
    assertTrue( catalog.getJSONObject( "accessMap" ).getBoolean( "4" ) );
  }

  @Test
  public void overwriteThatCannotBeStoredIsReportedAsFailure() throws Exception {
    assertTrue( publish( "admin", "ReadOnlyCat", "false" ).getBoolean( "success" ) );
    // Replaces the ACL of ReadOnlyCat's file, whose pathId writes the path with colons, with one
    // entry for suzy and no inheritance. The reply is not checked.
    send( "PUT", API + "repo/files/acl?pathId=:etc:mondrian:ReadOnlyCat", "admin", "application/json", "{\"owner\":"
        + "\"admin\",\"entriesInheriting\":false,\"aces\":[{\"recipient\":\"suzy\",\"recipientType\":0,"
        + "\"permissions\":[0]}]}" );
    assertFalse( publish( "suzy", "ReadOnlyCat", "true" ).getBoolean( "success" ) );
  }

  private static JSONObject verify( String xml, String datasource ) throws Exception {
    return new JSONObject( send( "POST", API + "mondrian/verify", "admin", "application/json", new JSONObject().put(
        "xml", xml ).put( "datasource", datasource ).toString() ).body );
  }

  @Test
  public void verifyAcceptsWellFormedSchemaOnKnownConnectionOnly() throws Exception {
    // Success needs both well-formed XML and a connection name the host knows; the unclosed Schema
    // element and the name nosuchconnection each fail.
    assertTrue( verify( SCHEMA, "sampledata" ).getBoolean( "success" ) );
    assertFalse( verify( "<Schema name=\"Sales\">", "sampledata" ).getBoolean( "success" ) );
    assertFalse( verify( SCHEMA, "nosuchconnection" ).getBoolean( "success" ) );
  }
}
