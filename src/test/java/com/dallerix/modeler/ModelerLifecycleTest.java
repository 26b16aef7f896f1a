/*
 * Tests what the modeler's start-up does in the host: it creates the config tables in the config
 * connection, an :etc:token folder, an Authenticated entry in the Mondrian ACL, the Mondrian
 * data-source resolver setting and a load time that pages embed. The second test reruns the
 * listener's ready() with settings.xml altered. It then checks that an existing row and the
 * Mondrian ACL survive, and that the AgileMart connection and lifecycle manager are present.
 */
package com.dallerix.modeler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import mondrian.olap.MondrianProperties;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.pentaho.database.model.IDatabaseConnection;
import org.pentaho.platform.api.repository2.unified.IUnifiedRepository;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.repository2.unified.lifecycle.DelegatingBackingRepositoryLifecycleManager;

import com.dallerix.modeler.datasource.wizard.service.impl.AgileMartDatasourceLifecycleManager;
import com.dallerix.modeler.datasource.wizard.service.impl.ConnectionServiceImpl;
import com.dallerix.modeler.datasource.wizard.service.impl.ModelerLifecycleListener;
import com.dallerix.modeler.datasource.wizard.service.impl.MultitableDatasourceService;

public class ModelerLifecycleTest extends HostTestSupport {
  /**
   * Tables expected in the config connection after start-up, each checked by name.
   */
  private static final String[] TABLES = { "auth_config", "auth_group_row", "auth_config_row", "auth_granted_row",
    "table_config", "dict_config", "dict_map", "parameter_config", "query_config", "driver_manager", "dataset_file",
    "gis_config" };

  @Test
  public void startCreatesTablesTokenFolderMondrianAclResolverAndLoadTime() throws Exception {
    host();
    IDatabaseConnection config = ConnectionServiceImpl.fetchConfigConnection();
    for ( String table : TABLES ) {
      assertTrue( table, new MultitableDatasourceService().checkTableExists( null, table, config ) );
    }
    assertTrue( mondrianAclHas( "Authenticated" ) );
    assertTrue( get( API + "repo/files/checkexists?pathId=:etc:token", "admin" ).body.contains( "\"exists\":true" ) );
    assertEquals( "com.dallerix.modeler.mondrian.PentahoDataSourceResolver",
        MondrianProperties.instance().DataSourceResolverClass.get() );
    assertNotNull( DataforCoreResources.getLoadTime() );
    // The load time must appear verbatim in a page served to a non-admin user.
    assertTrue( get( API + "auth/index", "suzy" ).body.contains( DataforCoreResources.getLoadTime() ) );
  }

  @Test
  public void secondStartKeepsRowsAndStartsTheAgileMartWhenEnabled() throws Exception {
    host();
    MultitableDatasourceService service = new MultitableDatasourceService();
    IDatabaseConnection config = ConnectionServiceImpl.fetchConfigConnection();
    // A marker row written before the second start; if ready() dropped or rebuilt gis_config, the
    // count below would be 0.
    service.execSql( "INSERT INTO gis_config (engine, name) VALUES ('lifecycle', 'kept')", config );
    // The ACL is captured now so it can be compared text for text after the second start.
    String acl = get( API + "repo/files/acl?pathId=:etc:mondrian", "admin" ).body;
    File settings = new File( PentahoSystem.getApplicationContext().getSolutionPath(
        "system/datafor-modeler/settings.xml" ) );
    String original = FileUtils.readFileToString( settings, "utf-8" );
    // Replaces every ">false<" in settings.xml with ">true<", so every false setting turns on, not
    // only the AgileMart one.
    FileUtils.writeStringToFile( settings, original.replace( ">false<", ">true<" ), "utf-8" );
    try {
      new ModelerLifecycleListener().ready();
    } finally {
      FileUtils.writeStringToFile( settings, original, "utf-8" );
    }
    // The checks below run only after a fixed four-second pause.
    Thread.sleep( 4000 );
    assertEquals( 1, service.getSqlRows( "SELECT 1 FROM gis_config WHERE engine = 'lifecycle'", config, 0 ).size() );
    assertEquals( acl, get( API + "repo/files/acl?pathId=:etc:mondrian", "admin" ).body );
    assertTrue( new ConnectionServiceImpl().isConnectionExist( "AgileMart" ) );
    List<?> managers = PentahoSystem.get( DelegatingBackingRepositoryLifecycleManager.class,
        "backingRepositoryLifecycleManager", null ).getLifeCycleManagers();
    assertTrue( managers.contains( AgileMartDatasourceLifecycleManager.getInstance() ) );
    assertNotNull( PentahoSystem.get( IUnifiedRepository.class ) );
  }
}
