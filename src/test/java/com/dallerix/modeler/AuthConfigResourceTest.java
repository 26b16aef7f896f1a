/*
 * Drives the rule endpoints under auth/ over HTTP and checks their stored effects. The first test
 * saves, rewrites, batch-saves, queries and deletes rules on the authdb connection. The second
 * gives a source user a rule, plus grants on a file and a hosted catalog, then copies them and a
 * role to a new user. Both tests share one host and its stored rules.
 */
package com.dallerix.modeler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.pentaho.platform.api.repository2.unified.IUnifiedRepository;
import org.pentaho.platform.api.repository2.unified.webservices.RepositoryFileAclAceDto;
import org.pentaho.platform.api.repository2.unified.webservices.RepositoryFileAclDto;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.engine.security.SecurityHelper;
import org.pentaho.platform.plugin.services.importexport.legacy.MondrianCatalogRepositoryHelper;
import org.pentaho.platform.web.http.api.resources.services.UserRoleDaoService;

import com.dallerix.modeler.auth.FileService;

public class AuthConfigResourceTest extends HostTestSupport {

  private static JSONArray rules( String form ) throws Exception {
    return new JSONObject( form( API + "auth/query", "admin", form ).body ).getJSONArray( "data" );
  }

  /**
   * Saves a new rule for a user or role name on authdb table public.<tbname> with the filter
   * region = 'East', fails the test unless the reply reports success, and returns the id the
   * service assigned.
   */
  private static String rule( String name, String type, String tbname ) throws Exception {
    JSONObject saved = new JSONObject( form( API + "auth/update", "admin", "name=" + enc( name ) + "&type=" + type
        + "&dbconn=authdb&schema=public&tbname=" + tbname + "&rows=" + enc( "region = 'East'" ) ).body );
    assertTrue( saved.toString(), saved.getBoolean( "success" ) );
    return saved.getString( "id" );
  }

  @Test
  public void rulesAreStoredUpdatedQueriedWithRolesAndDeleted() throws Exception {
    String id = rule( "Power User", "1", "orders" );
    rule( "suzy", "0", "customers" );
    // Passing the saved id makes this a rewrite of the same rule, switching its filter to West;
    // the needrole query below expects West, not East.
    assertTrue( new JSONObject( form( API + "auth/update", "admin", "id=" + id
        + "&name=Power%20User&type=1&dbconn=authdb&schema=public&tbname=orders&rows=" + enc( "region = 'West'" ) )
        .body ).getBoolean( "success" ) );
    JSONArray batch = new JSONArray( send( "POST", API + "auth/updateBatch", "admin", "application/json",
        "[{\"name\":\"Report Author\",\"type\":\"1\",\"dbconn\":\"authdb\",\"tbname\":\"a\"},"
            + "{\"name\":\"tiffany\",\"type\":\"0\",\"dbconn\":\"authdb\",\"tbname\":\"b\"}]" ).body );
    assertTrue( batch.getJSONObject( 0 ).getBoolean( "success" ) && batch.getJSONObject( 1 ).getBoolean( "success" ) );
    assertEquals( 1, rules( "dbconn=authdb&name=tiffany&type=0" ).length() );
    // Names come back in lower case (see the power user check below), so the follow-up query uses
    // the lower-case form of the deleted name.
    form( API + "auth/delete", "admin", "dbconn=authdb&name=Report%20Author" );
    assertEquals( 0, rules( "dbconn=authdb&name=report author" ).length() );

    // With needrole=1 the query for suzy also returns rules of roles she holds: two rows are
    // expected, her own customers rule and the Power User rule with the West filter.
    JSONArray forSuzy = rules( "dbconn=authdb&name=suzy&type=0&needrole=1" );
    assertEquals( 2, forSuzy.length() );
    String rows = forSuzy.toString();
    assertTrue( rows.contains( "power user" ) && rows.contains( "region = 'West'" ) && rows.contains( "customers" ) );

    // Deleting by id alone is refused; the same id with its dbconn succeeds, so delete needs the
    // connection.
    assertFalse( new JSONObject( form( API + "auth/delete", "admin", "id=" + id ).body ).getBoolean( "success" ) );
    assertTrue( new JSONObject( form( API + "auth/delete", "admin", "dbconn=authdb&id=" + id ).body ).getBoolean(
        "success" ) );
    assertEquals( 0, rules( "dbconn=authdb&name=power user&type=1" ).length() );
  }

  /**
   * Reads a repository item's ACL in-process, wrapped in runAsSystem so the read happens with
   * system rights rather than the caller's.
   */
  private static RepositoryFileAclDto aclFor( final String path ) throws Exception {
    return SecurityHelper.getInstance().runAsSystem( new Callable<RepositoryFileAclDto>() {
      public RepositoryFileAclDto call() {
        return new FileService().doGetFileAcl( path );
      }
    } );
  }

  private static boolean granted( String path, String recipient ) throws Exception {
    for ( RepositoryFileAclAceDto ace : aclFor( path ).getAces() ) {
      if ( recipient.equals( ace.getRecipient() ) ) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void copyPassesRolesRulesFileAndCatalogAclsFromUserOrRoleToUser() throws Exception {
    // Starts the host before the in-process calls below, which need the running platform;
    // otherwise only the first HTTP call would start it.
    host();
    UserRoleDaoService.addUser( "copyuser", "password", Arrays.<String>asList() );
    rule( "copyfrom", "0", "sales" );
    SecurityHelper.getInstance().runAsSystem( new Callable<Void>() {
      public Void call() throws Exception {
        FileService files = new FileService();
        files.saveFile( "/public/copy/report.json", null, null, true, new ByteArrayInputStream( "{}".getBytes() ) );
        new MondrianCatalogRepositoryHelper( PentahoSystem.get( IUnifiedRepository.class ) ).addHostedCatalog(
            new ByteArrayInputStream( "<Schema name=\"CopyCat\"/>".getBytes() ), "CopyCat", "DataSource=sampledata" );
        // Gives the source user copyfrom an ACL entry with permission list [0] on both the file
        // and the catalog, so the copy has grants to pass on.
        for ( String path : new String[] { "/public/copy/report.json", "/etc/mondrian/CopyCat" } ) {
          RepositoryFileAclDto acl = files.doGetFileAcl( path );
          RepositoryFileAclAceDto ace = new RepositoryFileAclAceDto();
          ace.setRecipient( "copyfrom" );
          ace.setPermissions( Arrays.asList( 0 ) );
          acl.getAces().add( ace );
          files.setFileAcls( path, acl );
        }
        return null;
      }
    } );
    String from = "\"userfrom\":\"copyfrom\",\"userfromtype\":\"0\",\"userto\":\"copyuser\",\"usertotype\":\"0\"";
    // Four copy items in one request: types 3, 1 and 2 copy from user copyfrom to user copyuser,
    // and type 0 copies from role Report Author to the same user.
    JSONObject copied = new JSONObject( send( "POST", API + "auth/copy", "admin", "application/json", "[{\"type\":\"3\","
        + from + "},{\"type\":\"1\"," + from + "},{\"type\":\"2\"," + from + "},{\"type\":\"0\",\"userfrom\":"
        + "\"Report Author\",\"userfromtype\":\"1\",\"userto\":\"copyuser\",\"usertotype\":\"0\"}]" ).body );
    assertTrue( copied.toString(), copied.getBoolean( "success" ) );
    assertEquals( "sales", rules( "dbconn=authdb&name=copyuser&type=0" ).getJSONObject( 0 ).getString( "tbname" ) );
    // Repeating the type 3 copy must leave copyuser with one rule, so copying again adds no
    // duplicate rule.
    send( "POST", API + "auth/copy", "admin", "application/json", "[{\"type\":\"3\"," + from + "}]" );
    assertEquals( 1, rules( "dbconn=authdb&name=copyuser&type=0" ).length() );
    assertTrue( granted( "/public/copy/report.json", "copyuser" ) );
    assertTrue( granted( "/etc/mondrian/CopyCat", "copyuser" ) );
    assertTrue( UserRoleDaoService.rolesOf( "copyuser" ).contains( "Report Author" ) );
    // tiffany copying admin onto herself is refused per item: this reply carries a data array
    // whose first entry reports no success.
    assertFalse( new JSONObject( send( "POST", API + "auth/copy", "tiffany", "application/json", "[{\"type\":\"0\","
        + "\"userfrom\":\"admin\",\"userfromtype\":\"0\",\"userto\":\"tiffany\",\"usertotype\":\"0\"}]" ).body )
        .getJSONArray( "data" ).getJSONObject( 0 ).getBoolean( "success" ) );
  }
}
