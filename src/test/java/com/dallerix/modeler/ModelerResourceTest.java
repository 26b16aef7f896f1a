/*
 * Tests the metadata endpoints on the "sampledata" connection. A one-time setup rebuilds schemas
 * mr_a and mr_b with three small tables and registers dictionaries that caption a table, a field
 * and region values. It also registers a saved query q_east, two parameters and an auth_config
 * condition region = 'East' on mr_a.orders. The tests then call the endpoints as admin, or as
 * tiffany, whose results the condition is expected to narrow. They compare sorted value sets so
 * that row and key order in the replies does not matter.
 */
package com.dallerix.modeler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dallerix.modeler.datasource.wizard.service.impl.ConnectionServiceImpl;
import com.dallerix.modeler.datasource.wizard.service.impl.MultitableDatasourceService;

/** The modeler's metadata, previews and members on a sample database of two schemas in "sampledata". */
public class ModelerResourceTest extends HostTestSupport {
  /**
   * Base of the metadata endpoints.
   */
  private static final String M = API + "metadata/";
  /**
   * {orders} is a placeholder the endpoint fills with the caller's auth condition: tiffany gets
   * the East rows with ids 1 and 3, while admin gets all four.
   */
  private static final String ORDERS_SQL = "select id from mr_a.orders where {orders} order by id";

  @BeforeClass
  public static void sampleDatabase() throws Exception {
    host();
    MultitableDatasourceService db = new MultitableDatasourceService();
    // Dropping both schemas with CASCADE first lets a rerun start from the same four orders, one
    // customer and two products.
    db.execSqls( "DROP SCHEMA IF EXISTS mr_a CASCADE;\nDROP SCHEMA IF EXISTS mr_b CASCADE;\n"
        + "CREATE SCHEMA mr_a;\nCREATE SCHEMA mr_b;\n"
        + "CREATE TABLE mr_a.orders (id int, region varchar(20), amount numeric(10,2));\n"
        + "INSERT INTO mr_a.orders VALUES (1,'East',10),(2,'West',20),(3,'East',30),(4,'North',40);\n"
        + "CREATE TABLE mr_a.customers (id int, name varchar(40));\nINSERT INTO mr_a.customers VALUES (1,'Ann');\n"
        + "CREATE TABLE mr_b.products (id int, title varchar(40));\nINSERT INTO mr_b.products VALUES (1,'Pen'),(2,'Ink');\n",
        new ConnectionServiceImpl().getConnectionByName( "sampledata" ) );
    // Each row is an endpoint followed by name/value pairs. mr_t captions codes at schema level
    // (dictmap type 1), mr_f captions fields of orders (type 2) and mr_r captions values of
    // orders.region (type 3). The tests below read these as "Orders", "Region" and
    // "Eastern"/"Western".
    String[][] config = { { "dict/update", "name", "mr_t", "type", "3", "detail", "[{\"code\":\"orders\",\"value\":"
      + "\"Orders\"},{\"code\":\"q_east\",\"value\":\"East orders\"}]" },
      { "dict/update", "name", "mr_f", "type", "3", "detail", "[{\"code\":\"region\",\"value\":\"Region\"}]" },
      { "dict/update", "name", "mr_r", "type", "3", "detail", "[{\"code\":\"East\",\"value\":\"Eastern\"},"
        + "{\"code\":\"West\",\"value\":\"Western\"}]" },
      { "dictmap/update", "dict", "mr_t", "type", "1", "dbconn", "sampledata", "schema", "mr_a" },
      { "dictmap/update", "dict", "mr_f", "type", "2", "dbconn", "sampledata", "schema", "mr_a", "table", "orders" },
      { "dictmap/update", "dict", "mr_r", "type", "3", "dbconn", "sampledata", "schema", "mr_a", "table", "orders",
        "field", "region" },
      { "query/update", "dbconn", "sampledata", "schema", "mr_a", "tbname", "q_east", "sql",
        "select region, amount from mr_a.orders where region = 'East'" },
      { "parameter/update", "name", "mr_region", "type", "1", "detail", "[\"East\",\"West\"]", "default", "West",
        "datatype", "2" },
      { "parameter/update", "name", "mr_min", "type", "1", "detail", "[]", "default", "15", "datatype", "1" } };
    for ( String[] c : config ) {
      // Drops the endpoint at index 0 so only the pairs are posted.
      String[] pairs = new String[c.length - 1];
      System.arraycopy( c, 1, pairs, 0, pairs.length );
      // The endpoint name is the assertion message, so a failure names the rejected row.
      assertTrue( c[0], post( "admin", API + c[0], pairs ).getBoolean( "success" ) );
    }
    // Written straight into auth_config in the config connection; the doubled quotes store the
    // condition as region = 'East'.
    db.execSql( "insert into auth_config (id,name,type,dbconn,schema,tbname,sql,enable,visible,editable) values "
        + "('mr_rule','report author','1','sampledata','mr_a','orders','region = ''East''','1','2','1')",
        ConnectionServiceImpl.fetchConfigConnection() );
  }

  /**
   * Builds a form body from alternating names and values, URL-encoding only the values, e.g.
   * ("connection","sampledata","schema","mr_a") gives "connection=sampledata&schema=mr_a"; an odd
   * count of arguments throws.
   */
  static JSONObject post( String user, String path, String... pairs ) throws Exception {
    StringBuilder body = new StringBuilder();
    for ( int i = 0; i < pairs.length; i += 2 ) {
      body.append( i > 0 ? "&" : "" ).append( pairs[i] ).append( '=' ).append( enc( pairs[i + 1] ) );
    }
    return new JSONObject( form( path, user, body.toString() ).body );
  }

  /**
   * Prepends connection=sampledata and posts as admin under M.
   */
  private static JSONObject meta( String path, String... pairs ) throws Exception {
    String[] all = new String[pairs.length + 2];
    all[0] = "connection";
    all[1] = "sampledata";
    System.arraycopy( pairs, 0, all, 2, pairs.length );
    return post( "admin", M + path, all );
  }

  /** The values of key in the array's objects, sorted and joined with commas. */
  private static String values( JSONArray array, String key ) throws Exception {
    Set<String> values = new TreeSet<String>();
    for ( int i = 0; i < array.length(); i++ ) {
      // optString yields "" for a missing key, so an object without it adds an empty value that
      // sorts first.
      values.add( array.getJSONObject( i ).optString( key ) );
    }
    return String.join( ",", values );
  }

  /**
   * Returns the first object whose key, read as a string, equals value, so a numeric id 2 matches
   * "2"; it fails the test when none does.
   */
  private static JSONObject find( JSONArray array, String key, String value ) throws Exception {
    for ( int i = 0; i < array.length(); i++ ) {
      if ( value.equals( array.getJSONObject( i ).optString( key ) ) ) {
        return array.getJSONObject( i );
      }
    }
    throw new AssertionError( value + " not in " + array );
  }

  @Test
  public void schemasOfConnection() throws Exception {
    JSONObject json = meta( "schemas" );
    // Uses contains because the connection holds other schemas too, such as the reported default
    // "public".
    assertTrue( values( json.getJSONArray( "data" ), "name" ).contains( "mr_a,mr_b" ) );
    assertEquals( "public", json.getString( "default" ) );
    assertEquals( "[\"inner\",\"left\",\"right\",\"full\"]", json.getJSONArray( "joinType" ).toString() );
    assertEquals( "parameter connection cannot be empty", post( "admin", M + "schemas", "connection", "" ).getString(
        "msg" ) );
  }

  @Test
  public void tablesExist() throws Exception {
    // The second pair names mr_b.orders, which does not exist.
    JSONArray data = meta( "tables/exist", "tables", "[{\"schema\":\"mr_a\",\"name\":\"orders\"},"
        + "{\"schema\":\"mr_b\",\"name\":\"orders\"}]" ).getJSONArray( "data" );
    assertTrue( data.getJSONObject( 0 ).getBoolean( "exist" ) );
    assertFalse( data.getJSONObject( 1 ).getBoolean( "exist" ) );
    // An empty value, non-JSON text and an empty array are each refused with 400.
    for ( String tables : new String[] { "", "orders", "[]" } ) {
      assertEquals( 400, meta( "tables/exist", "tables", tables ).getInt( "code" ) );
    }
  }

  @Test
  public void tablesOfOneSchemaAndOfTwoInObjectMode() throws Exception {
    // The table filter leaves a single key under mr_a; column names come back as amount, id and
    // region.
    JSONObject one = meta( "tables", "schema", "mr_a", "table", "orders" ).getJSONObject( "data" );
    assertEquals( "amount,id,region", values( one.getJSONObject( "mr_a" ).getJSONArray( "orders" ), "name" ) );
    assertEquals( 1, one.getJSONObject( "mr_a" ).length() );
    // A JSON array of schemas gives one object per schema keyed by table name; mr_a has orders and
    // customers, and q_east stays out without includeQuery.
    JSONObject two = meta( "tables", "schema", "[\"mr_a\",\"mr_b\"]" ).getJSONObject( "data" );
    assertEquals( 2, two.getJSONObject( "mr_a" ).length() );
    assertEquals( "[\"products\"]", two.getJSONObject( "mr_b" ).names().toString() );
    assertEquals( "id,title", values( two.getJSONObject( "mr_b" ).getJSONArray( "products" ), "name" ) );
  }

  @Test
  public void tablesInArrayModeWithCaptionsAndQueries() throws Exception {
    // useArr turns each schema into an array of table objects, and includeQuery adds the schema's
    // saved queries as entries of their own.
    JSONObject data = meta( "tables", "schema", "[\"mr_a\",\"mr_b\"]", "useArr", "true", "includeCaption", "true",
        "includeFieldCaption", "true", "includeQuery", "true" ).getJSONObject( "data" );
    JSONArray a = data.getJSONArray( "mr_a" );
    assertEquals( "customers,orders,q_east", values( a, "name" ) );
    JSONObject orders = find( a, "name", "orders" );
    assertEquals( "Orders", orders.getString( "caption" ) );
    assertEquals( "Region", find( orders.getJSONArray( "fields" ), "name", "region" ).getString( "caption" ) );
    JSONObject query = find( a, "name", "q_east" );
    // Saved queries are marked with type "3", and their fields come from the query's select list.
    assertEquals( "3", query.getString( "type" ) );
    assertEquals( "East orders", query.getString( "caption" ) );
    assertEquals( "amount,region", values( query.getJSONArray( "fields" ), "name" ) );
    assertEquals( "products", values( data.getJSONArray( "mr_b" ), "name" ) );
    assertEquals( "id,title", values( data.getJSONArray( "mr_b" ).getJSONObject( 0 ).getJSONArray( "fields" ),
        "name" ) );
  }

  @Test
  public void columnsOfSchemaTablePairs() throws Exception {
    JSONArray data = meta( "columns", "pairs", "[{\"schema\":\"mr_a\",\"table\":\"customers\"},"
        + "{\"schema\":\"mr_b\",\"table\":\"products\"}]" ).getJSONArray( "data" );
    assertEquals( "id,name", values( data.getJSONObject( 0 ).getJSONArray( "fields" ), "name" ) );
    assertEquals( "id,title", values( data.getJSONObject( 1 ).getJSONArray( "fields" ), "name" ) );
    assertEquals( "parameter pairs must be not empty", meta( "columns", "pairs", "x" ).getString( "msg" ) );
  }

  @Test
  public void previewOfTableAndColumnsWithPagingAndEitherParamDefs() throws Exception {
    // start is an offset: start 1 with limit 2 skips one row and returns ids 2 and 3.
    JSONObject page = meta( "preview", "schema", "mr_a", "table", "orders", "start", "1", "limit", "2" );
    assertEquals( "[{\"amount\":20,\"id\":2,\"region\":\"West\"},{\"amount\":30,\"id\":3,\"region\":\"East\"}]", page
        .getJSONArray( "data" ).toString() );
    assertEquals( "amount,id,region", values( page.getJSONArray( "meta" ), "name" ) );
    // An empty paramDefs array must yield the same reply as none.
    assertEquals( page.toString(), meta( "preview", "schema", "mr_a", "table", "orders", "start", "1", "limit", "2",
        "paramDefs", "[]" ).toString() );
    // A column with detail is computed from the expression with [amount] as a field reference;
    // with limit 1 the first row gives region East and 10 * 2 = 20.
    JSONArray cols = meta( "preview", "schema", "mr_a", "table", "orders", "limit", "1", "columns",
        "[{\"name\":\"region\"},{\"name\":\"twice\",\"detail\":\"[amount] * 2\"}]" ).getJSONArray( "data" );
    assertEquals( "[{\"twice\":20,\"region\":\"East\"}]", cols.toString() );
  }

  @Test
  public void previewOfSqlWithParameters() throws Exception {
    String sql = "select id from mr_a.orders where region = #{mr_region} and amount > #{mr_min} order by id";
    // withParams=1 binds #{...} to parameter defaults, West and 15, so only id 2 (West, 20)
    // qualifies; the reply also lists the parameters found.
    JSONObject defaults = meta( "preview", "sql", sql, "withParams", "1" );
    assertEquals( "[{\"id\":2}]", defaults.getJSONArray( "data" ).toString() );
    assertEquals( "mr_min,mr_region", values( defaults.getJSONArray( "parameters" ), "name" ) );
    // Overriding only mr_region gives East with amount > 15, so id 3 (30) qualifies and id 1 (10)
    // does not.
    assertEquals( "[{\"id\":3}]", meta( "preview", "sql", sql, "withParams", "1", "params",
        "[{\"name\":\"mr_region\",\"value\":\"East\",\"datatype\":\"2\"}]" ).getJSONArray( "data" ).toString() );
    // Inline paramDefs: ${tb} is substituted as text to mr_a.orders, and #{lo} = 25 leaves amounts
    // 30 and 40, ids 3 and 4.
    assertEquals( "[{\"id\":3},{\"id\":4}]", meta( "preview", "sql", "select id from mr_a.${tb} where amount > #{lo} "
        + "order by id", "paramDefs", "[{\"name\":\"tb\",\"default\":\"orders\"},{\"name\":\"lo\",\"default\":\"25\","
        + "\"datatype\":\"1\"}]" ).getJSONArray( "data" ).toString() );
    assertEquals( "parameter params not json", meta( "preview", "sql", sql, "params", "x" ).getString( "msg" ) );
  }

  @Test
  public void previewFillsAuthPlaceholdersWithTheUsersRows() throws Exception {
    assertEquals( "[{\"id\":1},{\"id\":3}]", post( "tiffany", M + "preview", "connection", "sampledata", "schema",
        "mr_a", "sql", ORDERS_SQL ).getJSONArray( "data" ).toString() );
    assertEquals( 4, meta( "preview", "schema", "mr_a", "sql", ORDERS_SQL ).getJSONArray( "data" ).length() );
    // testMode 2 returns each row as an array of values, and modes 1 and 3 as objects keyed by
    // column.
    for ( int mode = 1; mode <= 3; mode++ ) {
      assertEquals( mode == 2 ? "[[1],[3]]" : "[{\"id\":1},{\"id\":3}]", post( "tiffany", M + "preview", "connection",
          "sampledata", "schema", "mr_a", "sql", ORDERS_SQL, "testMode", "" + mode ).getJSONArray( "data" ).toString() );
    }
  }

  @Test
  public void membersFillAuthPlaceholdersWithTheUsersRows() throws Exception {
    String sql = "select region from mr_a.orders where {orders}";
    assertEquals( "[{\"region\":\"East\"}]", post( "tiffany", M + "members", "connection", "sampledata", "schema",
        "mr_a", "sql", sql, "field", "region" ).getJSONArray( "data" ).toString() );
    // As admin the placeholder does not narrow, so all three distinct regions come back.
    assertEquals( "East,North,West", values( meta( "members", "schema", "mr_a", "sql", sql, "field", "region" )
        .getJSONArray( "data" ), "region" ) );
  }

  @Test
  public void previewTestModes() throws Exception {
    for ( int mode = 1; mode <= 3; mode++ ) {
      JSONObject json = meta( "preview", "schema", "mr_a", "table", "orders", "limit", "2", "testMode", "" + mode );
      assertTrue( json.getBoolean( "success" ) );
      assertEquals( 2, json.getJSONArray( "data" ).length() );
      assertEquals( mode == 2 ? "[1,\"East\",10]" : "{\"amount\":10,\"id\":1,\"region\":\"East\"}", json.getJSONArray(
          "data" ).get( 0 ).toString() );
    }
    // Checks the type reported for the first meta entry in test mode 1.
    assertEquals( "Integer", meta( "preview", "schema", "mr_a", "table", "orders", "testMode", "1" ).getJSONArray(
        "meta" ).getJSONObject( 0 ).getString( "type" ) );
  }

  @Test
  public void previewColumnChecksParamDefs() throws Exception {
    assertEquals( "[{\"id\":1}]", meta( "previewcolumn", "sql", "select id from mr_a.orders order by id", "limit",
        "1" ).getJSONArray( "data" ).toString() );
    assertEquals( "paramDefs format invalid", meta( "previewcolumn", "schema", "mr_a", "table", "orders", "paramDefs",
        "nope" ).getString( "msg" ) );
    // A preview with neither table nor sql is refused with this message.
    assertEquals( "parameter table or sql cannot be both empty", meta( "preview" ).getString( "msg" ) );
  }

  @Test
  public void membersOfOneFieldAndOfSeveralWithCaptions() throws Exception {
    // Members of one field are its distinct values, here three. includeCaption adds
    // _SYS_CAP_<field> only where mr_r has a caption, so North lacks the key.
    JSONArray one = meta( "members", "schema", "mr_a", "table", "orders", "field", "region", "includeCaption", "true" )
        .getJSONArray( "data" );
    assertEquals( 3, one.length() );
    assertEquals( "Eastern", find( one, "region", "East" ).getString( "_SYS_CAP_region" ) );
    assertFalse( find( one, "region", "North" ).has( "_SYS_CAP_region" ) );
    // Several fields give distinct combinations; with id included every order is distinct, so four
    // rows come back.
    JSONArray several = meta( "members", "schema", "mr_a", "table", "orders", "field", "[\"region\",\"id\"]",
        "includeCaption", "true" ).getJSONArray( "data" );
    assertEquals( 4, several.length() );
    assertEquals( "1,2,3,4", values( several, "id" ) );
    assertEquals( "Western", find( several, "id", "2" ).getString( "_SYS_CAP_region" ) );
    // amount > 15 without East leaves West (20) and North (40).
    assertEquals( "North,West", values( meta( "members", "sql", "select region from mr_a.orders where amount > 15 and "
        + "region <> 'East'", "field", "region" ).getJSONArray( "data" ), "region" ) );
    assertEquals( "field cannot be empty", meta( "members", "table", "orders" ).getString( "msg" ) );
  }
}
