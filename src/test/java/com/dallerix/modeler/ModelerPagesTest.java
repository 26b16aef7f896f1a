/*
 * Fetches each page endpoint as suzy and expects status 200 and a body equal to its HTML file
 * under src/main/plugin/resources/ui, with __WEBAPP_NAME__ replaced by "/pentaho" and
 * __LOAD_VARIABLE__ by the load time. The file path is relative, so the test must run from the
 * module root.
 */
package com.dallerix.modeler;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class ModelerPagesTest extends HostTestSupport {
  /** Each page endpoint and the file under resources/ui it serves. */
  private static final String[] PAGES = { "index", "index", "edit", "edit", "data", "data", "measure", "measure",
    "viewAuth", "auth_index", "editAuth", "auth_edit", "auth/index", "auth_index", "auth/edit", "auth_edit",
    "auth/fieldmap/index", "fieldmap_index", "auth/fieldmap/edit", "fieldmap_edit", "dict/index", "dict_index",
    "dict/edit", "dict_edit", "parameter/index", "parameter_index", "parameter/edit", "parameter_edit", "query/index",
    "query_index", "query/edit", "query_edit", "map/index", "map_index", "map/edit", "map_edit" };

  @Test
  public void everyPageComesWithContextPathAndLoadTime() throws Exception {
    host();
    // PAGES holds endpoint and file name pairs, hence the step of 2; "viewAuth" and "auth/index"
    // both expect auth_index.html.
    for ( int i = 0; i < PAGES.length; i += 2 ) {
      String html = FileUtils.readFileToString( new File( "src/main/plugin/resources/ui/" + PAGES[i + 1] + ".html" ),
          "utf-8" );
      Reply reply = get( API + PAGES[i], "suzy" );
      assertEquals( PAGES[i], 200, reply.status );
      // String.replace swaps every occurrence of each marker, not only the first.
      assertEquals( PAGES[i], html.replace( "__WEBAPP_NAME__", "/pentaho" ).replace( "__LOAD_VARIABLE__",
          DataforCoreResources.getLoadTime() ), reply.body );
    }
  }
}
