/*
 * Runs SecurityDynamicSchemaProcessor against rows written straight into the auth_config table and
 * checks the rewritten schema XML for different signed-in users. The class setup creates the table
 * when missing, adds users and stores the rules once. Each test then calls processSchema or the
 * static effectAuthSql inside runAsUser, so the rows picked depend on that user's name and roles.
 * Further tests remove the configuration connection to force a failure, and open sampledata
 * through the data-source resolver and the olap4j driver.
 */
package com.dallerix.modeler.mondrian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.sql.DataSource;

import com.dallerix.modeler.HostTestSupport;
import com.dallerix.modeler.datasource.wizard.service.ConnectionServiceException;
import com.dallerix.modeler.datasource.wizard.service.impl.ConnectionServiceImpl;
import com.dallerix.modeler.datasource.wizard.service.impl.MultitableDatasourceService;

import mondrian.olap.MondrianProperties;
import mondrian.olap.Util;
import mondrian.spi.DataSourceResolver;
import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.pentaho.database.model.IDatabaseConnection;
import org.pentaho.platform.api.repository.datasource.IDatasourceMgmtService;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.engine.security.SecurityHelper;
import org.pentaho.platform.web.http.api.resources.services.UserRoleDaoService;

/** The schema row security and the data-source resolver, called as the OLAP engine calls them. */
public class SecurityDynamicSchemaProcessorTest extends HostTestSupport {
  /**
   * dim_secret is reached from a Table, a Link, the Secret dimension, a foreign-key link and the
   * Secrets measure group, so hiding that table has to remove every one of these places.
   */
  private static final String SCHEMA = "<Schema name=\"Sales\" metamodelVersion=\"4.0\"><PhysicalSchema>"
      + "<Table name=\"fact_sales\"/><Table name=\"dim_secret\"/>"
      + "<Link source=\"dim_secret\" target=\"fact_sales\"><ForeignKey><Column name=\"secret_id\"/></ForeignKey></Link>"
      + "</PhysicalSchema>"
      + "<Dimension name=\"Region\" table=\"fact_sales\" key=\"Region\"><Attributes><Attribute name=\"Region\" keyColumn=\"region\"/></Attributes></Dimension>"
      + "<Dimension name=\"Secret\" table=\"dim_secret\" key=\"Id\"><Attributes><Attribute name=\"Id\" keyColumn=\"id\"/></Attributes></Dimension>"
      + "<Cube name=\"Sales\"><Dimensions><Dimension source=\"Region\"/><Dimension source=\"Secret\"/></Dimensions><MeasureGroups>"
      + "<MeasureGroup name=\"Sales\" table=\"fact_sales\"><Measures><Measure name=\"Amount\" column=\"amount\" aggregator=\"sum\"/></Measures>"
      + "<DimensionLinks><FactLink dimension=\"Region\"/><ForeignKeyLink dimension=\"Secret\" foreignKeyColumn=\"secret_id\"/></DimensionLinks></MeasureGroup>"
      + "<MeasureGroup name=\"Secrets\" table=\"dim_secret\"><Measures><Measure name=\"Count\" column=\"id\" aggregator=\"count\"/></Measures>"
      + "<DimensionLinks><FactLink dimension=\"Secret\"/></DimensionLinks></MeasureGroup>"
      + "</MeasureGroups></Cube></Schema>";
  private static final MultitableDatasourceService DB = new MultitableDatasourceService();

  @BeforeClass
  public static void rules() throws Exception {
    host();
    // The table is created from the plug-in's PostgreSQL script only when it is missing, so a
    // database that already has it keeps its earlier rows.
    if ( !DB.checkTableExists( null, "auth_config", ConnectionServiceImpl.fetchConfigConnection() ) ) {
      DB.execSqls( FileUtils.readFileToString( new File( "src/main/plugin/sql/postgresql/auth_config.sql" ),
          "utf-8" ), ConnectionServiceImpl.fetchConfigConnection() );
    }
    // boss holds only SuperUser and Ann holds no role, so Ann's results come from her user row
    // alone.
    UserRoleDaoService.addUser( "boss", "password", Arrays.asList( "SuperUser" ) );
    UserRoleDaoService.addUser( "Ann", "password", Arrays.<String>asList() );
    // Power User's fact_sales row limits region to East and West through the cols JSON. Its empty
    // schema also lets it match tables declared with schema public, as the second test shows.
    rule( "1", "Power User", "", "fact_sales", "[{\"f\":\"region\",\"t\":\"2\",\"i\":\"1\",\"m\":[\"East\",\"West\"]}]",
        null, "2" );
    rule( "1", "Power User", "", "dim_secret", null, null, "0" );
    rule( "1", "Power User", "public", "orders", null, "region = 'East'", "2" );
    rule( "0", "Ann", "public", "orders", null, "region = 'North'", "2" );
    // SuperUser has a dim_secret row like Power User's, yet boss still gets the schema back
    // unchanged in superUserRoleSeesTheWholeSchema.
    rule( "1", "SuperUser", "", "dim_secret", null, null, "0" );
  }

  /** A user's (type 0) or role's (1) rule as AuthConfigResource stores it: the name lower-cased, enabled, editable. */
  private static void rule( String type, String name, String schema, String table, String cols, String sql,
      String visible ) throws Exception {
    // Values follow the insert's column list: an id made from a random UUID with its dashes
    // removed, the lower-cased name, the type, the sampledata connection, schema, table, cols,
    // sql, enable 1, visible, and editable 1.
    String[] values = { UUID.randomUUID().toString().replace( "-", "" ), name.toLowerCase(), type, "sampledata", schema,
      table, cols, sql, "1", visible, "1" };
    StringBuilder sb = new StringBuilder();
    for ( String v : values ) {
      // Each value is quoted with any inner quotes doubled, and null is written as a bare NULL.
      // For example, region = 'East' becomes 'region = ''East''', and an absent cols becomes NULL.
      sb.append( sb.length() > 0 ? "," : "" ).append( v == null ? "NULL" : "'" + v.replace( "'", "''" ) + "'" );
    }
    DB.execSql( "insert into auth_config (id,name,type,dbconn,schema,tbname,cols,sql,enable,visible,editable)"
        + " values (" + sb + ")", ConnectionServiceImpl.fetchConfigConnection() );
  }

  /**
   * Running inside runAsUser lets the processor see that user's name and roles. The connect string
   * names sampledata, the dbconn of every row stored above.
   */
  private static String process( String user, final String schema ) throws Exception {
    return SecurityHelper.getInstance().runAsUser( user, new Callable<String>() {
      public String call() throws Exception {
        return new SecurityDynamicSchemaProcessor().processSchema( schema, Util.parseConnectString(
            "Provider=mondrian;DataSource=sampledata" ) );
      }
    } );
  }

  @Test
  public void processSchemaHidesExcludedTablesAndFiltersAllowedTable() throws Exception {
    // Adds a Query view whose SQL holds the placeholder {public.orders}, which the Power User row
    // for public.orders fills with its condition.
    String xml = process( "suzy", SCHEMA.replace( "</PhysicalSchema>", "<Query alias=\"q\"><ExpressionView><SQL "
        + "dialect=\"generic\"><![CDATA[select * from orders where {public.orders}]]></SQL></ExpressionView></Query>"
        + "</PhysicalSchema>" ) );
    // The text ecret matches both Secret and secret, so no trace of the dim_secret table, the
    // Secret dimension or the Secrets measure group may remain.
    assertFalse( xml, xml.contains( "ecret" ) );
    assertTrue( xml, xml.contains( "<Table name=\"fact_sales\"><SQL dialect=\"generic\"><![CDATA[\"fact_sales\".\"region\""
        + " IN ('East','West')]]></SQL></Table>" ) );
    // The '<' right after 'East' checks that nothing is added behind the substituted condition.
    assertTrue( xml, xml.contains( "name=\"Amount\"" ) && xml.contains( "from orders where region = 'East'<" ) );
  }

  @Test
  public void processSchemaAppliesEmptySchemaRulesToSchemaTablesAndCubeOnlyDimensions() throws Exception {
    String filter = "<SQL dialect=\"generic\"><![CDATA[\"fact_sales\".\"region\" IN ('East','West')]]></SQL>";
    // Giving both tables schema public shows that rows stored with an empty schema still match
    // them.
    String xml = process( "suzy", SCHEMA.replace( "<Table name=\"fact_sales\"/><Table name=\"dim_secret\"/>",
        "<Table name=\"fact_sales\" schema=\"public\"/><Table name=\"dim_secret\" schema=\"public\"/>" ) );
    assertFalse( xml, xml.contains( "ecret" ) );
    assertTrue( xml, xml.contains( filter ) );
    // The regex moves the two shared Dimension definitions into the cube's Dimensions element in
    // place of its source references, so the Secret dimension is declared only inside the cube.
    // Only the table and the measure group are then checked to be gone.
    xml = process( "suzy", SCHEMA.replaceFirst( "(<Dimension name.*</Dimension>)(<Cube.*?<Dimensions>).*?</Dimensions>",
        "$2$1</Dimensions>" ) );
    assertFalse( xml, xml.contains( "<Table name=\"dim_secret\"" ) || xml.contains( "name=\"Secrets\"" ) );
    assertTrue( xml, xml.contains( filter ) );
  }

  /** Rules that cannot be read, here with the configuration connection gone, fail the schema instead of opening it. */
  @Test
  public void processSchemaFailsWhenTheRulesCannotBeRead() throws Exception {
    IDatasourceMgmtService store = PentahoSystem.get( IDatasourceMgmtService.class );
    IDatabaseConnection config = store.getDatasourceByName( "datafor" );
    // hasAuthTable is static, so set takes null as its target. The loop tries the failure with the
    // field holding true and then holding null.
    Field authTableChecked = SecurityDynamicSchemaProcessor.class.getDeclaredField( "hasAuthTable" );
    authTableChecked.setAccessible( true );
    // Deleting datafor, whose name the exception must mention, leaves the processor without its
    // configuration connection. The finally block puts the same connection back so later tests can
    // use it.
    store.deleteDatasourceByName( "datafor" );
    try {
      for ( Boolean checked : new Boolean[] { true, null } ) {
        authTableChecked.set( null, checked );
        try {
          // fail runs only if process returns, and then reports the returned XML as its message.
          fail( process( "suzy", SCHEMA ) );
        } catch ( ConnectionServiceException expected ) {
          assertTrue( expected.getMessage(), expected.getMessage().contains( "datafor" ) );
        }
      }
    } finally {
      store.createDatasource( config );
    }
  }

  @Test
  public void superUserRoleSeesTheWholeSchema() throws Exception {
    assertEquals( SCHEMA, process( "boss", SCHEMA ) );
  }

  private static String authSql( String user ) throws Exception {
    return SecurityHelper.getInstance().runAsUser( user, new Callable<String>() {
      public String call() {
        // Passes null as the third argument. {public.orders} takes the user's condition, and
        // {other}, which no row names, becomes 1=1.
        return SecurityDynamicSchemaProcessor.effectAuthSql( "sampledata",
            "select * from orders where {public.orders} and {other}", null, DB, new ConnectionServiceImpl() );
      }
    } );
  }

  @Test
  public void effectAuthSqlFillsPlaceholdersWithTheConditionsOfMixedCaseRolesAndUsers() throws Exception {
    // Rows store names lower-cased, yet both suzy's role Power User and the user Ann find their
    // rows.
    assertEquals( "select * from orders where region = 'East' and 1=1", authSql( "suzy" ) );
    assertEquals( "select * from orders where region = 'North' and 1=1", authSql( "Ann" ) );
  }

  @Test
  public void resolverAndDriverOpenTheNamedConnection() throws Exception {
    MondrianProperties.instance().DataSourceResolverClass.set( PentahoDataSourceResolver.class.getName() );
    DataSource ds = ( (DataSourceResolver) new PentahoDataSourceResolver() ).lookup( "sampledata" );
    Connection c = ds.getConnection();
    // current_database() is PostgreSQL's, so the first column proves the connection reached the
    // sampledata database, and 6 * 7 = 42 proves the query ran there.
    ResultSet rs = c.createStatement().executeQuery( "select current_database(), 6 * 7" );
    assertTrue( rs.next() );
    assertEquals( "sampledata", rs.getString( 1 ) );
    assertEquals( 42, rs.getInt( 2 ) );
    c.close();
    // Loading the driver class registers it with DriverManager. The connection is then opened as
    // suzy with the schema given inline as CatalogContent, so the processor applies her rules when
    // the catalog loads.
    Class.forName( "mondrian.olap4j.MondrianOlap4jDriver" );
    Connection olap = SecurityHelper.getInstance().runAsUser( "suzy", new Callable<Connection>() {
      public Connection call() throws Exception {
        Properties p = new Properties();
        p.put( "CatalogContent", SCHEMA );
        return DriverManager.getConnection( "jdbc:mondrian:Provider=mondrian;DataSource=sampledata;"
            + "DynamicSchemaProcessor=" + SecurityDynamicSchemaProcessor.class.getName(), p );
      }
    } );
    assertEquals( "Sales", olap.getCatalog() );
    assertTrue( olap.createStatement().executeQuery( "select 1" ).next() );
    olap.close();
  }
}
