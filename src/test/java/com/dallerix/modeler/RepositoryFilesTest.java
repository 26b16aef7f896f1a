/*
 * Exercises the repository file endpoints end to end, calling them as admin and as two other users
 * to check what each may see and change. Most tests start with folderWithFile, which creates a
 * folder under /public and imports a small JSON file into it. Each test uses its own folder, so
 * they share the repository without meeting. Paths are given either with slashes or in colon form
 * (":public:chk"), and the tests mix both forms on the same endpoints. Results are checked as JSON
 * bodies, access maps, or the ordered entry names of downloaded zips.
 */
package com.dallerix.modeler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.pentaho.platform.api.repository2.unified.IUnifiedRepository;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.engine.security.SecurityHelper;
import org.pentaho.platform.plugin.services.importexport.legacy.MondrianCatalogRepositoryHelper;

public class RepositoryFilesTest extends HostTestSupport {
  private static final String FILES = API + "repo/files/";
  private static final String JSON = "application/json";

  /** Makes the folder (as admin) and imports a JSON file into it; the file's path. */
  private static String folderWithFile( String folder, String file ) throws Exception {
    // The folder is created before the import, which names it as importDir. The add reply is not
    // checked here.
    send( "POST", API + "repo/dirs/add?pathId=" + enc( folder ), "admin", JSON, "" );
    // The content is {"k":"v"}, which the content tests later read back as k = "v".
    multipart( FILES + "import", "admin", "{\"k\":\"v\"}".getBytes( StandardCharsets.UTF_8 ), "importDir", folder,
        "fileUpload", file );
    return folder + "/" + file;
  }

  /**
   * With depth=0 the tree holds only the node itself, returned under "file". Tests use it to read
   * a file's id, path or owner.
   */
  private static JSONObject file( String path, String user ) throws Exception {
    return new JSONObject( get( FILES + "tree?depth=0&pathId=" + enc( path ), user ).body ).getJSONObject( "file" );
  }

  /**
   * Names are collected in stream order, and the download tests compare them as an exact ordered
   * list.
   */
  private static List<String> zipEntries( byte[] zip ) throws Exception {
    List<String> names = new ArrayList<String>();
    ZipInputStream in = new ZipInputStream( new ByteArrayInputStream( zip ) );
    for ( ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry() ) {
      names.add( e.getName() );
    }
    return names;
  }

  @Test
  public void browsesAndSearchesAsTheAclsAllow() throws Exception {
    folderWithFile( "/public/browse", "findme.json" );
    JSONObject tree = new JSONObject( get( FILES + "tree?pathId=/public&includeAccessMap=true", "suzy" ).body );
    // The whole tree is searched as text, so the file may sit at any depth below /public.
    assertTrue( tree.toString().contains( "\"pathTitle\":\"/public/browse/findme.json\"" ) );
    // treemulti takes several paths joined by "|", here in colon form. For this user the reply
    // must hold exactly one entry under children.
    JSONObject multi = new JSONObject( get( FILES + "treemulti?depth=1&pathId=" + enc( ":public|/|:home:admin" ),
        "suzy" ).body );
    assertEquals( 1, multi.getJSONArray( "children" ).length() );
    JSONArray children = new JSONArray( get( FILES + "children?includeAccessMap=true&pathId=:public:browse", "suzy" )
        .body );
    // The access map has one entry per permission number, in ascending order; for this user only
    // the first is true.
    assertEquals( "[{\"name\":\"0\",\"value\":\"true\"},{\"name\":\"1\",\"value\":\"false\"},{\"name\":\"2\",\"value\""
        + ":\"false\"},{\"name\":\"4\",\"value\":\"false\"}]", children.getJSONObject( 0 ).getJSONArray( "accessMap" )
        .toString() );
    // The search word is upper case and still finds the lower-case file name.
    JSONArray found = new JSONObject( get( FILES + "search?word=FINDME", "suzy" ).body ).getJSONArray( "data" );
    assertEquals( "/public/browse/findme.json", found.getJSONObject( 0 ).getString( "path" ) );
    // Another user browsing /home must not see the admin home folder.
    assertFalse( get( FILES + "tree?pathId=/home", "tiffany" ).body.contains( "/home/admin" ) );
  }

  @Test
  public void runsTheTreeAsARoleFromConcurrentCalls() throws Exception {
    List<Thread> threads = new ArrayList<Thread>();
    // Eight threads add replies at the same time, so the list is synchronized. A failed request
    // adds the exception text instead, which the assertion then prints.
    final List<String> replies = java.util.Collections.synchronizedList( new ArrayList<String>() );
    for ( int i = 0; i < 8; i++ ) {
      threads.add( new Thread() {
        public void run() {
          try {
            // Each thread asks, as admin, for the tree run as the "Power User" role.
            replies.add( get( FILES + "tree?depth=1&pathId=/public&runrole=" + enc( "Power User" ), "admin" ).body );
          } catch ( Exception e ) {
            replies.add( e.toString() );
          }
        }
      } );
    }
    for ( Thread t : threads ) {
      t.start();
    }
    for ( Thread t : threads ) {
      t.join();
    }
    for ( String reply : replies ) {
      // The reply is the assertion message, so a failure shows the body or the exception. Every
      // reply must still be the /public tree.
      assertEquals( reply, "/public", new JSONObject( reply ).getJSONObject( "file" ).getString( "path" ) );
    }
  }

  @Test
  public void copiesAndMovesWithTheGivenAcl() throws Exception {
    String id = file( folderWithFile( "/public/cm", "a.json" ), "admin" ).getString( "id" );
    String acl = "{\"owner\":\"admin\",\"entriesInheriting\":false,\"aces\":[{\"recipient\":\"tiffany\",\"recipientType\":0,"
        + "\"permissions\":[4]}]}";
    send( "POST", API + "repo/dirs/add?pathId=/public/cm2", "admin", JSON, "" );
    // PUT on children with a fileId copies the file into cm2 and applies the ACL in the body.
    assertEquals( "{\"success\":true,\"responseCode\":200}", send( "PUT", FILES + "children?pathId=/public/cm2&fileId="
        + id, "admin", JSON, acl ).body );
    // The second copy meets the existing a.json, so it is stored as "a (2).json", which the lookup
    // below expects.
    send( "PUT", FILES + "children?pathId=/public/cm2&fileId=" + id, "admin", JSON, acl );
    // The copy carries the ACE from the body.
    assertTrue( get( FILES + "acl?pathId=:public:cm2:a.json", "admin" ).body.contains( "\"recipient\":\"tiffany\"" ) );
    assertEquals( "/public/cm2/a (2).json", file( "/public/cm2/a (2).json", "admin" ).getString( "path" ) );
    String moved = file( "/public/cm2/a.json", "admin" ).getString( "id" );
    // The user granted in the ACL moves the first copy into their own home.
    assertTrue( send( "PUT", FILES + "move?pathId=/home/tiffany&fileId=" + moved, "tiffany", JSON,
        "{\"owner\":\"tiffany\",\"aces\":[]}" ).body.contains( "\"success\":true" ) );
    assertEquals( "/home/tiffany/a.json", file( "/home/tiffany/a.json", "tiffany" ).getString( "path" ) );
    // A different user moving the original gets 401 inside a JSON body, not as an error.
    assertEquals( "{\"success\":false,\"responseCode\":401}", send( "PUT", FILES + "move?pathId=/home/suzy&fileId=" + id,
        "suzy", JSON, "{\"owner\":\"suzy\",\"aces\":[]}" ).body );
  }

  @Test
  public void checksExistenceAndAccess() throws Exception {
    folderWithFile( "/public/chk", "c.json" );
    // Permissions "0|1" ask for two checks. The second entry (index 1) is false for this user.
    JSONObject exists = new JSONObject( get( FILES + "checkexists?pathId=:public:chk:c.json&permissions=0|1", "tiffany" )
        .body );
    assertTrue( exists.getBoolean( "exists" ) );
    assertEquals( "false", exists.getJSONArray( "accessMap" ).getJSONObject( 1 ).getString( "value" ) );
    // Existence is reported even for another user's home. The access check below shows permission
    // 0 is false there.
    assertTrue( new JSONObject( get( FILES + "checkexists?pathId=:home:admin", "tiffany" ).body ).getBoolean( "exists" ) );
    assertFalse( new JSONObject( get( FILES + "checkexists?pathId=:public:none", "admin" ).body ).getBoolean(
        "exists" ) );
    assertEquals( "[{\"name\":\"0\",\"value\":\"false\"}]", get( FILES + "canAccessMap?permissions=0&pathId=:home:admin",
        "tiffany" ).body );
    // The batch body maps each colon path to its permission list, and the reply is keyed by the
    // same paths.
    JSONObject batch = new JSONObject( send( "POST", FILES + "canAccessMapBatch", "tiffany", JSON,
        "{\":public:chk\":\"0|2\",\":home:tiffany\":\"4\"}" ).body );
    assertEquals( "false", batch.getJSONArray( ":public:chk" ).getJSONObject( 1 ).getString( "value" ) );
    assertEquals( "true", batch.getJSONArray( ":home:tiffany" ).getJSONObject( 0 ).getString( "value" ) );
  }

  @Test
  public void readsAndWritesAcls() throws Exception {
    folderWithFile( "/public/acl", "x.json" );
    // This ACL grants a role (recipientType 1) permissions 0 and 1 and stops inheritance.
    // Afterwards the non-admin user's check for permission 1 on the file is true.
    String acl = "{\"owner\":\"admin\",\"entriesInheriting\":false,\"aces\":[{\"recipient\":\"Report Author\","
        + "\"recipientType\":1,\"permissions\":[0,1]}]}";
    assertEquals( "{\"success\":true,\"responseCode\":200}", send( "PUT", FILES + "acl?pathId=:public:acl:x.json",
        "admin", JSON, acl ).body );
    assertTrue( get( FILES + "acl?pathId=/public/acl/x.json", "admin" ).body.contains( "\"permissions\":[0,1]" ) );
    assertEquals( "[{\"name\":\"1\",\"value\":\"true\"}]", get( FILES + "canAccessMap?permissions=1&pathId=:public:acl:"
        + "x.json", "tiffany" ).body );
    // One entry is valid and one has the owner "a,b". Each path gets its own code, 401 and 200, so
    // one failure does not stop the others.
    JSONObject batch = new JSONObject( send( "PUT", FILES + "aclBatch", "admin", JSON, "{\":public:acl\":" + acl
        + ",\":public:acl:x.json\":{\"owner\":\"a,b\",\"aces\":[]}}" ).body );
    assertTrue( batch.getJSONArray( "data" ).toString().contains( "{\":public:acl:x.json\":\"401\"}" ) );
    assertTrue( batch.getJSONArray( "data" ).toString().contains( "{\":public:acl\":\"200\"}" ) );
    // An unknown path gives 410 inside the body.
    assertEquals( "{\"success\":false,\"responseCode\":410}", get( FILES + "acl?pathId=:public:none", "admin" ).body );
  }

  @Test
  public void readsAndWritesMetadataContentAndDataProperties() throws Exception {
    folderWithFile( "/public/meta", "m.json" );
    // The body maps a colon path to a key/value list. The value is itself a JSON array held as an
    // escaped string.
    JSONObject put = new JSONObject( send( "PUT", FILES + "metadata", "admin", JSON,
        "{\":public:meta:m.json\":[{\"key\":\"schemas\",\"value\":\"[\\\"s1\\\"]\"}]}" ).body );
    assertTrue( put.getJSONArray( "data" ).getJSONObject( 0 ).getBoolean( "success" ) );
    assertTrue( get( FILES + "metadata?pathId=/public/meta/m.json", "suzy" ).body.contains(
        "{\"key\":\"schemas\",\"value\":\"[\\\"s1\\\"]\"}" ) );
    // A non-admin write is reported per entry, with "401" in msg.
    assertEquals( "401", new JSONObject( send( "PUT", FILES + "metadata", "suzy", JSON,
        "{\"/public/meta/m.json\":[]}" ).body ).getJSONArray( "data" ).getJSONObject( 0 ).getString( "msg" ) );
    JSONObject content = new JSONObject( get( FILES + "content?pathId=/public/meta/m.json", "suzy" ).body );
    assertEquals( "v", content.getString( "k" ) );
    // The catalog is added as system, straight through the repository helper. Its datasourceInfo
    // then comes back from dataprops URL-encoded, with "=" as %3D and ";" as %3B.
    SecurityHelper.getInstance().runAsSystem( new Callable<Void>() {
      public Void call() throws Exception {
        new MondrianCatalogRepositoryHelper( PentahoSystem.get( IUnifiedRepository.class ) ).addHostedCatalog(
            new ByteArrayInputStream( "<Schema/>".getBytes() ), "Cube", "Provider=mondrian;DataSource=sample" );
        return null;
      }
    } );
    JSONArray props = new JSONObject( get( FILES + "dataprops?pathId=/etc/mondrian/Cube/metadata", "admin" ).body )
        .getJSONArray( "data" );
    assertEquals( "{\"name\":\"datasourceInfo\",\"value\":\"Provider%3Dmondrian%3BDataSource%3Dsample\"}", props
        .getJSONObject( 0 ).toString() );
  }

  @Test
  public void downloadsFilesAndFoldersAsZips() throws Exception {
    folderWithFile( "/public/dl", "one.json" );
    folderWithFile( "/public/dl/sub", "two.json" );
    // Downloading a folder zips it with the folder name as the root and adds exportManifest.xml
    // after the content entries.
    Reply zip = get( FILES + "download?withManifest=true&pathId=:public:dl", "suzy" );
    assertEquals( "[dl/, dl/one.json, dl/sub/, dl/sub/two.json, exportManifest.xml]", zipEntries( zip.bytes )
        .toString() );
    // downloadList takes a JSON array that may mix path forms. Each item's entries are named
    // relative to that item, so the folder appears as "sub/".
    Reply list = get( FILES + "downloadList?pathIds=" + enc( "[\"/public/dl/one.json\",\":public:dl:sub\"]" ), "suzy" );
    assertEquals( "[one.json, sub/, sub/two.json]", zipEntries( list.bytes ).toString() );
    // A missing path gives the plain text "Not Found".
    assertEquals( "Not Found", get( FILES + "download?pathId=:public:none", "suzy" ).body );
  }

  @Test
  public void importsAFileAndAZip() throws Exception {
    folderWithFile( "/public/imp", "single.json" );
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    ZipOutputStream zip = new ZipOutputStream( buf );
    // The entry name holds %20, and the import stores it as a space in the path ("pack/in
    // zip.json").
    zip.putNextEntry( new ZipEntry( "pack/in%20zip.json" ) );
    zip.write( "{\"z\":1}".getBytes( StandardCharsets.UTF_8 ) );
    zip.close();
    JSONObject result = new JSONObject( multipart( FILES + "import", "admin", buf.toByteArray(), "importDir",
        ":public:imp", "fileUpload", "bundle.zip" ).body );
    assertEquals( "[\"/public/imp/pack/in zip.json\"]", result.getJSONArray( "imported" ).toString() );
    assertEquals( 1, new JSONObject( get( FILES + "content?pathId=" + enc( "/public/imp/pack/in zip.json" ), "admin" )
        .body ).getInt( "z" ) );
    assertEquals( "v", new JSONObject( get( FILES + "content?pathId=/public/imp/single.json", "admin" ).body )
        .getString( "k" ) );
    // With overwriteFile=false, the existing single.json is listed under skipped instead of being
    // replaced.
    JSONObject skipped = new JSONObject( multipart( FILES + "import", "admin", new byte[] { '{', '}' }, "importDir",
        "/public/imp", "overwriteFile", "false", "fileUpload", "single.json" ).body );
    assertEquals( "[\"/public/imp/single.json\"]", skipped.getJSONArray( "skipped" ).toString() );
  }

  @Test
  public void renamesAndRecaptions() throws Exception {
    folderWithFile( "/public/ren", "old.json" );
    // newName has no extension, and the file keeps .json ("new.json").
    assertEquals( "{\"code\":200,\"success\":true}", form( FILES + "rename", "admin",
        "pathId=/public/ren/old.json&newName=new" ).body );
    assertEquals( "/public/ren/new.json", file( "/public/ren/new.json", "admin" ).getString( "path" ) );
    // An empty pathId and a control character (%01) in newName are each refused with a message in
    // the body.
    assertTrue( form( FILES + "rename", "admin", "pathId=&newName=x" ).body.contains( "pathId cannot be empty" ) );
    assertTrue( form( FILES + "rename", "admin", "pathId=/public/ren/new.json&newName=a%01b" ).body.contains(
        "containsIllegalCharacters" ) );
    // Recaption changes the title, with "+" decoded as a space, but not the path.
    assertEquals( "{\"code\":200,\"success\":true}", form( FILES + "recaption", "admin",
        "pathId=:public:ren:new.json&newName=Sales+Report" ).body );
    // The folder holds one file, so stripping the outer brackets of the children array leaves one
    // object to parse.
    JSONObject f = new JSONObject( get( FILES + "children?pathId=/public/ren", "admin" ).body.replaceAll( "^\\[|\\]$",
        "" ) );
    assertEquals( "Sales Report", f.getString( "title" ) );
    // pathTitle is built from the folder path and the new title.
    assertEquals( "/public/ren/Sales Report", f.getString( "pathTitle" ) );
  }

  @Test
  public void trashesListsByDeleterAndDeletesForGood() throws Exception {
    String id = file( folderWithFile( "/public/trash", "t.json" ), "admin" ).getString( "id" );
    // The body is the bare file id as plain text. The file leaves the folder and shows up in the
    // deleted list with its old folder.
    assertEquals( "{\"success\":true}", send( "PUT", FILES + "delete", "admin", "text/plain", id ).body );
    assertFalse( get( FILES + "children?pathId=/public/trash", "admin" ).body.contains( id ) );
    assertTrue( get( FILES + "deleted", "admin" ).body.contains( "\"originalParentFolderPath\":\"/public/trash\"" ) );
    // Without all=true, another user does not see admin's deleted file; with all=true that user
    // does.
    assertFalse( get( FILES + "deleted", "suzy" ).body.contains( id ) );
    assertTrue( get( FILES + "deleted?all=true", "suzy" ).body.contains( id ) );
    // A permanent delete removes the file from the trash, even for the all=true listing.
    assertEquals( "{\"success\":true}", send( "PUT", FILES + "deletepermanent", "admin", "text/plain", id ).body );
    assertFalse( get( FILES + "deleted?all=true", "admin" ).body.contains( id ) );
  }

  @Test
  public void readsAndWritesLocaleProperties() throws Exception {
    folderWithFile( "/public/loc", "l.json" );
    // Properties are written for locale fr, and another user reads them back for the same locale.
    assertEquals( "{\"success\":true,\"locale\":\"fr\"}", send( "PUT", FILES + "localeProperties?locale=fr&pathId="
        + ":public:loc:l.json", "admin", JSON, "[{\"key\":\"file.title\",\"value\":\"Rapport\"}]" ).body );
    JSONObject got = new JSONObject( get( FILES + "localeProperties?locale=fr&pathId=:public:loc:l.json", "suzy" )
        .body );
    // The compared string puts value before key in each object, so the check depends on that order
    // in the reply.
    assertEquals( "[{\"value\":\"Rapport\",\"key\":\"file.title\"}]", got.getJSONArray( "data" ).toString() );
  }

  @Test
  public void createsFoldersButNoRootLevelOrDuplicateOne() throws Exception {
    String acl = "{\"owner\":\"suzy\",\"entriesInheriting\":false,\"aces\":[]}";
    // One call creates both a and b under the user's home and applies the ACL, which makes that
    // user the owner.
    assertEquals( "{\"code\":200,\"seccess\":true}", send( "POST", API + "repo/dirs/add?pathId=/home/suzy/a/b", "suzy",
        JSON, acl ).body );
    assertEquals( "suzy", file( "/home/suzy/a/b", "suzy" ).getString( "owner" ) );
    // The same folder in colon form already exists and gets 409.
    assertTrue( send( "POST", API + "repo/dirs/add?pathId=:home:suzy:a:b", "suzy", JSON, "" ).body.contains(
        "\"code\":409" ) );
    // Even admin gets 403 for a folder at the top level.
    assertTrue( send( "POST", API + "repo/dirs/add?pathId=/top", "admin", JSON, "" ).body.contains( "\"code\":403" ) );
  }
}
