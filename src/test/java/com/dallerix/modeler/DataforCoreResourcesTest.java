/*
 * Calls the core/ endpoints over HTTP as admin and as suzy: system info for the caller, a
 * per-connection auth version, and server properties and environment that only admin sees in full.
 */
package com.dallerix.modeler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class DataforCoreResourcesTest extends HostTestSupport {

  @Test
  public void systemInfoNamesUserContextAndLoadTime() throws Exception {
    JSONObject info = new JSONObject( get( API + "core/getSysteminfo", "suzy" ).body );
    assertEquals( "suzy", info.getString( "username" ) );
    assertEquals( "/pentaho", info.getString( "contextPath" ) );
    // The host runs in this JVM, so the endpoint's load time must equal the one read directly from
    // the class.
    assertEquals( DataforCoreResources.getLoadTime(), info.getString( "loadTime" ) );
    assertTrue( info.getString( "baseUrl" ).startsWith( "http://127.0.0.1:" ) );
  }

  @Test
  public void authVersionIsUpdatedAndFetchedPerConnection() throws Exception {
    // admin bumps the version for sampledata and suzy reads back the same value, while either call
    // without dbconn reports no success.
    String version = new JSONObject( get( API + "core/auth/updateVersion?dbconn=sampledata", "admin" ).body )
        .getString( "version" );
    assertEquals( version, new JSONObject( get( API + "core/auth/fetchVersion?dbconn=sampledata", "suzy" ).body )
        .getString( "version" ) );
    assertFalse( new JSONObject( get( API + "core/auth/fetchVersion", "suzy" ).body ).getBoolean( "success" ) );
    assertFalse( new JSONObject( get( API + "core/auth/updateVersion", "suzy" ).body ).getBoolean( "success" ) );
  }

  @Test
  public void systemPropertiesAndEnvironmentOnlyForAdmin() throws Exception {
    assertTrue( new JSONObject( get( API + "core/server/getSysprops", "admin" ).body ).has( "java.version" ) );
    JSONObject forSuzy = new JSONObject( get( API + "core/server/getSysprops", "suzy" ).body );
    assertFalse( forSuzy.has( "java.version" ) );
    // suzy's property reply lacks JVM properties such as java.version but still carries
    // Charset.defaultCharset; her environment reply is an empty object.
    assertTrue( forSuzy.has( "Charset.defaultCharset" ) );
    assertTrue( new JSONObject( get( API + "core/server/getSysenv", "admin" ).body ).has( "PATH" ) );
    assertEquals( 0, new JSONObject( get( API + "core/server/getSysenv", "suzy" ).body ).length() );
  }
}
