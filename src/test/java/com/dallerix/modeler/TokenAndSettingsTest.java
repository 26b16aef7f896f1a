/*
 * Covers three host services: token configs that issue signed tokens, settings kept per user, and
 * OLAP engine properties. The token test stores a config as admin and checks that a non-admin may
 * generate tokens but may read the config only after an ACL grant. token2Value must map a
 * generated token back to its username. The OLAP test writes properties through the API and
 * expects the stored map, the live realmap and MondrianProperties in this JVM to agree. It also
 * checks that a newline in a value does not add a property and that a plain read grant is not
 * enough to update.
 */
package com.dallerix.modeler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import mondrian.olap.MondrianProperties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.pentaho.platform.engine.security.SecurityHelper;

public class TokenAndSettingsTest extends HostTestSupport {
  private static final String JSON = "application/json";

  @Test
  public void storesTokenConfigsAndGeneratesSignedTokens() throws Exception {
    // Stores the config for app1, its secret, expiry and user key field.
    assertTrue( send( "POST", API + "token/update", "admin", JSON, "{\"appKey\":\"app1\",\"secret\":\"s3\",\"expire\":60,"
        + "\"userKey\":\"uid\"}" ).body.contains( "\"success\":true" ) );
    assertEquals( "s3", new JSONObject( get( API + "token/content?appKey=app1", "admin" ).body ).getString( "secret" ) );
    // A non-admin may not read the config yet; the ACL grant below changes that.
    assertFalse( new JSONObject( get( API + "token/content?appKey=app1", "suzy" ).body ).getBoolean( "success" ) );
    final JSONObject token = new JSONObject( form( API + "token/generate", "suzy", "appKey=app1&secret=s3&username=joe" )
        .body );
    // The generated token has three dot-separated parts.
    assertEquals( 3, token.getString( "token" ).split( "\\." ).length );
    // Decoded in-process as the same user, the token gives back the username passed to generate.
    assertEquals( "joe", SecurityHelper.getInstance().runAsUser( "suzy", new Callable<String>() {
      public String call() throws Exception {
        return new TokenResource().token2Value( "app1", token.getString( "token" ) );
      }
    } ) );
    // An empty secret and a wrong secret are each refused with their own message.
    assertTrue( form( API + "token/generate", "suzy", "appKey=app1&secret=&username=joe" ).body.contains(
        "secret can not be empty" ) );
    assertTrue( form( API + "token/generate", "suzy", "appKey=app1&secret=bad&username=joe" ).body.contains(
        "param is not right" ) );
    assertTrue( get( API + "token/acl?appKey=app1", "admin" ).body.contains( "\"owner\":\"admin\"" ) );
    // Grants the user permission 0 on the config, after which that user reads the secret.
    assertEquals( "{\"success\":true,\"responseCode\":200}", send( "PUT", API + "token/acl?appKey=app1", "admin", JSON,
        "{\"owner\":\"admin\",\"aces\":[{\"recipient\":\"suzy\",\"recipientType\":0,\"permissions\":[0]}]}" ).body );
    assertEquals( "s3", new JSONObject( get( API + "token/content?appKey=app1", "suzy" ).body ).getString( "secret" ) );
  }

  @Test
  public void keepsUserSettingsPerUser() throws Exception {
    String recent = API + "user-settings/recent";
    send( "POST", API + "repo/dirs/add?pathId=/home/tiffany/r", "tiffany", JSON, "" );
    // Two entries are appended, then /y and /x with distinct. The plain GET returns only the
    // folder created above, while all=true returns three entries, so distinct kept /x once.
    send( "POST", recent + "?append=true", "tiffany", JSON, "[{\"fullPath\":\"/home/tiffany/r\"},{\"fullPath\":\"/x\"}]" );
    send( "POST", recent + "?append=true&distinct=true", "tiffany", JSON, "[{\"fullPath\":\"/y\"},{\"fullPath\":\"/x\"}]" );
    assertEquals( "[{\"fullPath\":\"/home/tiffany/r\"}]", get( recent, "tiffany" ).body );
    assertEquals( 3, new JSONArray( get( recent + "?all=true", "tiffany" ).body ).length() );
    // Another user's list is empty, so entries are kept per user.
    assertEquals( "[]", get( recent, "suzy" ).body );
    // deleteBatch replies with the remaining list as a string under data.
    JSONObject deleted = new JSONObject( send( "POST", recent + "/deleteBatch", "tiffany", JSON,
        "[{\"fullPath\":\"/x\"},{\"fullPath\":\"/y\"}]" ).body );
    assertEquals( "[{\"fullPath\":\"/home/tiffany/r\"}]", deleted.getString( "data" ) );
    assertTrue( get( API + "user-settings/list", "tiffany" ).body.contains( "\"name\":\"recent\"" ) );
  }

  @Test
  public void storesAndAppliesOlapEngineSettings() throws Exception {
    String olap = API + "olap/config/";
    // host() must run before hostConfig is read. The live realmap must start from the configured
    // result limit.
    host();
    assertEquals( hostConfig.getProperty( "mondrian.result.limit" ), new JSONObject( get( olap + "realmap", "admin" ).body )
        .getJSONObject( "data" ).getString( "mondrian.result.limit" ) );
    assertTrue( form( olap + "update", "admin", "code=mondrian.result.limit&value=777" ).body.contains( "success\":true" ) );
    // A batch update also changes MondrianProperties in this JVM, so the query timeout reads "42"
    // right after.
    send( "POST", olap + "updateBatch", "admin", JSON, "[{\"code\":\"mondrian.rolap.queryTimeout\",\"value\":\"42\"}]" );
    JSONObject stored = new JSONObject( get( olap + "map", "admin" ).body ).getJSONObject( "data" );
    assertEquals( "777", stored.getString( "mondrian.result.limit" ) );
    assertEquals( "42", stored.getString( "mondrian.rolap.queryTimeout" ) );
    assertEquals( "42", MondrianProperties.instance().QueryTimeout.get() );
    assertEquals( "777", new JSONObject( get( olap + "realmap", "admin" ).body ).getJSONObject( "data" ).getString(
        "mondrian.result.limit" ) );
    // The value has backslashes and a newline followed by key=value text. It must come back
    // unchanged as one value, and mondrian.injected must not appear as a separate key.
    String path = "C:\\olap\\new\nmondrian.injected=1";
    form( olap + "update", "admin", "code=mondrian.test.dir&value=" + enc( path ) );
    stored = new JSONObject( get( olap + "map", "admin" ).body ).getJSONObject( "data" );
    assertEquals( path, stored.getString( "mondrian.test.dir" ) );
    assertFalse( stored.has( "mondrian.injected" ) );
    JSONArray editable = new JSONObject( get( olap + "meta?editable=true", "admin" ).body ).getJSONArray( "data" );
    // With editable=true, every listed entry is editable, and the new timeout shows up.
    assertTrue( editable.toString().contains( "\"value\":\"42\"" ) && !editable.toString().contains( "\"editable\":false" ) );
    assertTrue( new JSONObject( get( olap + "metaonly", "admin" ).body ).getJSONObject( "data" ).has(
        "mondrian.spi.dataSourceResolverClass" ) );
    // Gives the user only permission 0 on mondrian.properties. That user's batch update is still
    // refused, and the timeout stays "42".
    send( "PUT", API + "repo/files/acl?pathId=:etc:mondrian.properties", "admin", JSON, "{\"owner\":\"admin\","
        + "\"entriesInheriting\":true,\"aces\":[{\"recipient\":\"suzy\",\"recipientType\":0,\"permissions\":[0]}]}" );
    assertTrue( send( "POST", olap + "updateBatch", "suzy", JSON, "[{\"code\":\"mondrian.rolap.queryTimeout\","
        + "\"value\":\"99\"}]" ).body.contains( "access denied" ) && "42".equals( MondrianProperties.instance()
        .QueryTimeout.get() ) );
  }
}
