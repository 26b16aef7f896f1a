/*
 * Checks the JDBC driver manager under drivermanager/. A driver entry is created by uploading the
 * PostgreSQL driver jar found on the test classpath. It is then listed, downloaded, made the
 * type's driver in use, stripped of its file, renamed with a new upload, deleted and created
 * again. A second test expects each write by a non-administrator to answer code 403.
 */
package com.dallerix.modeler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class DriverManagerResourceTest extends HostTestSupport {
  private static final String D = API + "drivermanager/";

  private static JSONArray entries( String id ) throws Exception {
    return new JSONObject( get( D + "query?id=" + id, "admin" ).body ).getJSONArray( "data" );
  }

  @Test
  public void driverJarIsUploadedListedDownloadedChosenRemovedAndDeleted() throws Exception {
    // The jar the PostgreSQL driver class was loaded from, read whole so its bytes can be uploaded
    // and compared with downloads.
    File jar = new File( org.postgresql.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI() );
    byte[] bytes = FileUtils.readFileToByteArray( jar );
    Reply up = multipart( D + "update", "admin", bytes, "type", "POSTGRESQL", "name", "pgdrv", "driverClass",
        "org.postgresql.Driver", "file", jar.getName() );
    assertTrue( up.body, new JSONObject( up.body ).getBoolean( "success" ) );
    JSONObject entry = entries( "pgdrv" ).getJSONObject( 0 );
    org.postgresql.Driver driver = new org.postgresql.Driver();
    // The listed version must match the major.minor reported by the same driver class.
    assertEquals( driver.getMajorVersion() + "." + driver.getMinorVersion(), entry.getString( "version" ) );
    assertEquals( jar.getName(), entry.getJSONArray( "file_names" ).getString( 0 ) );
    assertEquals( new String( bytes, StandardCharsets.UTF_8 ), get( D + "download?id=pgdrv&fileName=" + jar.getName(),
        "admin" ).body );

    // A null file sends only text fields.
    Reply use = multipart( D + "type/use", "admin", null, "id", "pgdrv", "type", "POSTGRESQL" );
    assertTrue( use.body, new JSONObject( use.body ).getBoolean( "success" ) );
    assertEquals( "1", entries( "pgdrv" ).getJSONObject( 0 ).getString( "typeuse" ) );

    // deleteFileNames is a JSON array of file names; afterwards the entry lists none and a
    // download answers with plain text naming the missing file.
    Reply remove = form( D + "remove", "admin", "id=pgdrv&deleteFileNames=[\"" + jar.getName() + "\"]" );
    assertTrue( remove.body, new JSONObject( remove.body ).getBoolean( "success" ) );
    assertEquals( 0, entries( "pgdrv" ).getJSONObject( 0 ).getJSONArray( "file_names" ).length() );
    assertEquals( jar.getName() + " not found", get( D + "download?id=pgdrv&fileName=" + jar.getName(), "admin" ).body );

    // Rewriting by id with a new name and an unparsable fileNames value still succeeds, and the
    // file stays downloadable under the id pgdrv.
    Reply renamed = multipart( D + "update", "admin", bytes, "id", "pgdrv", "type", "POSTGRESQL", "name", "pgdrv_b",
        "driverClass", "org.postgresql.Driver", "fileNames", "not json", "file", jar.getName() );
    assertTrue( renamed.body, new JSONObject( renamed.body ).getBoolean( "success" ) );
    assertEquals( new String( bytes, StandardCharsets.UTF_8 ), get( D + "download?id=pgdrv&fileName=" + jar.getName(),
        "admin" ).body );
    multipart( D + "type/use", "admin", null, "id", "pgdrv", "type", "POSTGRESQL" );

    assertTrue( new JSONObject( form( D + "delete", "admin", "id=pgdrv" ).body ).getBoolean( "success" ) );
    assertEquals( 0, entries( "pgdrv" ).length() );
    // After a delete the same id can be uploaded again, this time without driverClass, and be put
    // in use; optString yields an empty string rather than an exception if typeuse is missing.
    multipart( D + "update", "admin", bytes, "type", "POSTGRESQL", "name", "pgdrv", "file", jar.getName() );
    multipart( D + "type/use", "admin", null, "id", "pgdrv", "type", "POSTGRESQL" );
    assertEquals( "1", entries( "pgdrv" ).getJSONObject( 0 ).optString( "typeuse" ) );
  }

  @Test
  public void writesAreRefusedForNonAdministrator() throws Exception {
    String[] replies = { multipart( D + "update", "suzy", null, "type", "MYSQL", "name", "x" ).body, multipart( D
        + "type/use", "suzy", null, "id", "x", "type", "MYSQL" ).body, form( D + "remove", "suzy",
        "id=x&deleteFileNames=[]" ).body, form( D + "delete", "suzy", "id=x" ).body };
    for ( String reply : replies ) {
      // code is read from the JSON body, not from the HTTP status.
      assertEquals( reply, 403, new JSONObject( reply ).getInt( "code" ) );
    }
  }
}
