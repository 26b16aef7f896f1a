/*
 * Checks named global settings under global-settings/: admin stores and prepends JSON arrays, suzy
 * reads them and the list of names, and a non-administrator's store is refused.
 */
package com.dallerix.modeler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class GlobalSettingsResourceTest extends HostTestSupport {

  @Test
  public void adminStoresAndPrependsGlobalSettingsAndListsThem() throws Exception {
    send( "POST", API + "global-settings/menus", "admin", "application/json", "[\"a\"]" );
    JSONObject saved = new JSONObject( send( "POST", API + "global-settings/menus?prepend=true", "admin",
        "application/json", "[\"x<\"]" ).body );
    assertTrue( saved.getBoolean( "success" ) );
    assertEquals( "[\"x\\u003C\",\"a\"]", saved.getString( "data" ) );
    assertEquals( "x<", new JSONArray( get( API + "global-settings/menus", "suzy" ).body ).getString( 0 ) );
    // An unset setting reads as an empty array.
    assertEquals( "[]", get( API + "global-settings/unknown", "suzy" ).body );
    assertTrue( get( API + "global-settings/list", "suzy" ).body.contains( "\"name\":\"menus\"" ) );
  }

  @Test
  public void nonAdministratorMayNotStoreGlobalSettings() throws Exception {
    JSONObject refused = new JSONObject( send( "POST", API + "global-settings/theme", "suzy", "application/json",
        "[\"dark\"]" ).body );
    assertFalse( refused.getBoolean( "success" ) );
    assertEquals( 403, refused.getInt( "code" ) );
    // The refused store leaves theme unset.
    assertEquals( "[]", get( API + "global-settings/theme", "admin" ).body );
  }
}
