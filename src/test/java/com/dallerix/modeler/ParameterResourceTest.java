/*
 * Checks the parameter service two ways: over HTTP through the post helper, and in-process through
 * ParameterResource used as a ParameterQuery. Each test writes parameters with its own names
 * (p_crud, p_region, p_sql, p_java), so the tests do not depend on each other's rows in the shared
 * host. The in-process test first stores p_java over HTTP and then reads it back through
 * fetchDefault, fetchConfig and fetchOne, so that update must run before the Java calls. System
 * parameters are resolved inside runAsUser, so their expected values come from that session and
 * from LocaleHelper.
 */
package com.dallerix.modeler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import mondrian.util.ParameterQuery;
import mondrian.web.dto.Parameter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.pentaho.platform.engine.security.SecurityHelper;
import org.pentaho.platform.util.messages.LocaleHelper;

import com.dallerix.modeler.datasource.wizard.service.impl.ConnectionServiceImpl;
import com.dallerix.modeler.datasource.wizard.service.impl.MultitableDatasourceService;

public class ParameterResourceTest extends HostTestSupport {
  /**
   * Every request path in this class is relative to this prefix.
   */
  private static final String P = API + "parameter/";

  /**
   * The pairs alternate field name and value. Sending goes through DictResourceTest.post, so both
   * test classes build requests the same way.
   */
  private static JSONObject post( String path, String... pairs ) throws Exception {
    return DictResourceTest.post( P + path, pairs );
  }

  @Test
  public void parameterIsWrittenQueriedAndDeleted() throws Exception {
    // The first update has no id and creates the parameter. The second passes the name as id and
    // changes the default from A to B, so the query must return B.
    assertTrue( post( "update", "name", "p_crud", "type", "1", "detail", "[\"A\"]", "default", "A", "datatype", "2" )
        .getBoolean( "success" ) );
    assertTrue( post( "update", "id", "p_crud", "name", "p_crud", "type", "1", "detail", "[\"A\"]", "default", "B" )
        .getBoolean( "success" ) );
    JSONObject row = post( "query", "name", "p_crud" ).getJSONArray( "data" ).getJSONObject( 0 );
    assertEquals( "B", row.getString( "default" ) );
    // The update sent "1" as type, and the stored row must report "1" under source.
    assertEquals( "1", row.getString( "source" ) );
    // A delete with no fields at all is refused with this message, not treated as "delete
    // everything".
    JSONObject refused = post( "delete" );
    assertFalse( refused.getBoolean( "success" ) );
    assertEquals( "one condition at least", refused.getString( "msg" ) );
    assertTrue( post( "delete", "name", "p_crud" ).getBoolean( "success" ) );
    // After the delete, the query returns an empty data array rather than an error.
    assertEquals( 0, post( "query", "name", "p_crud" ).getJSONArray( "data" ).length() );
  }

  @Test
  public void dataOfStaticListOfSqlAndByName() throws Exception {
    // Type 1 returns the detail JSON array unchanged. Type 2 runs detail as SQL on the named
    // dbconn and returns rows as objects keyed by column label. The same SQL type with no dbconn
    // gives success false.
    assertEquals( "[\"A\",\"B\"]", post( "data", "type", "1", "detail", "[\"A\",\"B\"]" ).getJSONArray( "data" )
        .toString() );
    assertEquals( "x", post( "data", "type", "2", "dbconn", "sampledata", "detail", "select 'x' as v" ).getJSONArray(
        "data" ).getJSONObject( 0 ).getString( "v" ) );
    assertFalse( post( "data", "type", "2", "detail", "select 1" ).getBoolean( "success" ) );

    // Data can also be fetched by the name of a stored parameter, using its stored type and
    // detail.
    post( "update", "name", "p_region", "type", "1", "detail", "[\"East\",\"West\"]", "default", "East" );
    assertEquals( "[\"East\",\"West\"]", post( "data", "name", "p_region" ).getJSONArray( "data" ).toString() );
    // The schema has to exist before p_sql runs. Reading current_schema() back as p_schema shows
    // the stored schema field was applied to the connection.
    new MultitableDatasourceService().execSql( "CREATE SCHEMA IF NOT EXISTS p_schema", new ConnectionServiceImpl()
        .getConnectionByName( "sampledata" ) );
    post( "update", "name", "p_sql", "type", "2", "dbconn", "sampledata", "schema", "p_schema", "detail",
        "select current_schema() as s" );
    JSONArray items = post( "data", "name", "p_sql" ).getJSONArray( "data" );
    assertEquals( "p_schema", items.getJSONObject( 0 ).getString( "s" ) );
  }

  @Test
  public void parameterQueryCallsWithSystemParameters() throws Exception {
    post( "update", "name", "p_java", "type", "1", "detail", "[\"1\",\"2\"]", "default", "2", "datatype", "1" );
    // ParameterResource is called directly through the ParameterQuery interface, with no HTTP.
    final ParameterQuery query = new ParameterResource();
    assertEquals( "2", query.fetchDefault( Arrays.asList( "p_java" ) ).get( "p_java" ) );
    // Run as a user so the system.* parameters resolve from that user's session.
    SecurityHelper.getInstance().runAsUser( "suzy", new Callable<Void>() {
      public Void call() throws Exception {
        // Pairs of system parameter name and expected value. Locale values are read from
        // LocaleHelper, so they match whatever locale the test JVM runs with.
        String[] system = { "system.username", "suzy", "system.roles", "Authenticated,Power User", "system.roles-array",
          "[\"Authenticated\",\"Power User\"]", "system.locale", LocaleHelper.getLocale().toLanguageTag(),
          "system.locale-country", LocaleHelper.getLocale().getCountry(), "system.locale-language", LocaleHelper
            .getLocale().getLanguage() };
        List<String> names = new ArrayList<String>( Arrays.asList( "p_java" ) );
        // The even indexes hold the names, so this adds the six system names after p_java.
        for ( int i = 0; i < system.length; i += 2 ) {
          names.add( system[i] );
        }
        Map<String, JSONObject> configs = query.fetchConfig( names );
        // 7 = p_java plus the six system names, so each requested name gets a config.
        assertEquals( 7, configs.size() );
        assertEquals( "[\"1\",\"2\"]", configs.get( "p_java" ).getString( "detail" ) );
        for ( int i = 0; i < system.length; i += 2 ) {
          // The assertion message is the parameter name, and the expected value is the next array
          // element. Each system value must match both as the config default and from fetchOne.
          assertEquals( system[i], system[i + 1], configs.get( system[i] ).getString( "default" ) );
          assertEquals( system[i + 1], query.fetchOne( system[i] ).getDefaultValue() );
        }
        // fetchOne must report the default "2" and datatype "1" that the update above stored.
        Parameter one = query.fetchOne( "p_java" );
        assertEquals( "2", one.getDefaultValue() );
        assertEquals( "1", one.getDatatype() );
        return null;
      }
    } );
  }
}
