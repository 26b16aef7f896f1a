/*
 * Exposes REST endpoints for Mondrian analysis schemas: upload, recaption, parameter change,
 * existence check, listing and schema verification. Each request builds a fresh AnalysisService,
 * hands it the form or query values, and turns the outcome into a JSON string with a "success"
 * flag, plus a "msg" on failure. The upload endpoint also reports a numeric "status". Only
 * constants are shared between requests. Verification does not use the service; it opens a
 * short-lived Mondrian olap4j connection to test the submitted schema XML.
 */
package com.dallerix.modeler.datasource.wizard.service.impl;

import com.dallerix.modeler.datasource.api.AnalysisService;
import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataParam;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import mondrian.rolap.RolapConnectionProperties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.enunciate.Facet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pentaho.platform.api.engine.PentahoAccessControlException;
import org.pentaho.platform.api.repository2.unified.webservices.RepositoryFileAclDto;
import org.pentaho.platform.plugin.services.importer.PlatformImportException;

@Path( "/datafor-modeler/api/mondrian" )
public class AnalysisDatasourceService {

  private static final Log logger = LogFactory.getLog( AnalysisDatasourceService.class );

  private static final String XMLA_ENABLED_FLAG = "xmlaEnabledFlag";
  private static final String CATALOG_NAME = "catalogName";
  private static final String CATALOG_CAPTION = "catalogCaption";
  private static final String ORIG_CATALOG_NAME = "origCatalogName";
  private static final String DATASOURCE_NAME = "datasourceName";
  private static final String UPLOAD_ANALYSIS = "uploadAnalysis";
  private static final String PARAMETERS = "parameters";
  private static final String OVERWRITE_IN_REPOS = "overwrite";
  private static final String DATASOURCE_ACL = "acl";
  private static final String NOT_UPDATE_ACL = "notUpdateAcl";
  /**
   * Status reported when the upload completes; the failure branches replace it with 5, 2 or the
   * import exception's own code.
   */
  private static final int SUCCESS = 3;

	@POST
	@Path("/postAnalysis")
	@Consumes( MediaType.MULTIPART_FORM_DATA )
	@Produces( MediaType.APPLICATION_JSON )
	@Facet( name = "Unsupported" )
	public String putMondrianSchema(@FormDataParam( UPLOAD_ANALYSIS ) InputStream dataInputStream,
	    @FormDataParam( UPLOAD_ANALYSIS ) FormDataContentDisposition schemaFileInfo,
	    @FormDataParam( CATALOG_NAME ) String catalogName, @FormDataParam( CATALOG_CAPTION ) String catalogCaption,
	    @FormDataParam( ORIG_CATALOG_NAME ) String origCatalogName,
	    @FormDataParam( OVERWRITE_IN_REPOS ) String overwrite,
	    @FormDataParam( NOT_UPDATE_ACL ) String notUpdateAcl, @FormDataParam( PARAMETERS ) String parameters,
	    @FormDataParam( DATASOURCE_ACL ) RepositoryFileAclDto acl) {
	  JSONObject result = new JSONObject();
	  boolean success = false;
    int statusCode = SUCCESS;
    try {
      AnalysisService service = new AnalysisService();
      // Only the text "true" in any letter case enables a flag; null, blank or any other value
      // leaves it false, because equalsIgnoreCase returns false for a null argument.
      boolean overWriteInRepository = "True".equalsIgnoreCase( overwrite );
      boolean notUpdateAclInRepository = "True".equalsIgnoreCase( notUpdateAcl );
      service.putMondrianSchema( dataInputStream, schemaFileInfo, catalogName, origCatalogName, catalogCaption,
          overWriteInRepository, notUpdateAclInRepository, parameters, acl );
      success = true;
		} catch ( PentahoAccessControlException pac ) {
      // Access-control failures get status 5. The empty inner catch stops a failed JSON put from
      // replacing this status with the generic error path.
      statusCode = 5;
      try {
        result.put( "msg", pac.getMessage() );
      } catch ( Exception e ) {}
		} catch ( PlatformImportException pe ) {
      // Import failures pass through the status code carried by the exception itself.
      statusCode = pe.getErrorStatus();
      try {
        result.put( "msg", pe.getMessage() );
      } catch ( Exception e ) {}
		} catch ( Exception e ) {
      try {
		    result.put( "msg", e.getMessage() );
      } catch ( Exception e2 ) {}
      // Any other failure maps to status 2; success stays false, since it is only set after the
      // service call returns.
      statusCode = 2;

    }
    // Runs on every path, so the response always carries "success" and "status" even when no "msg"
    // could be added.
    try {
		  result.put( "success", success );
      result.put( "status", statusCode );
    } catch ( Exception e ) {}
		return result.toString();
	}

	@POST
	@Path("/recaption")
	@Produces( MediaType.APPLICATION_JSON )
	public String recaptionMondrainSchema(@FormParam( CATALOG_CAPTION ) String catalogCaption,
	    @FormParam( CATALOG_NAME ) String origCatalogName) throws JSONException {
		boolean success = true;
		String msg = "";
		JSONObject result = new JSONObject();
		// Checks run in order: a blank caption, then a blank catalog name, then an unchanged
		// caption. Each of these returns without calling the service.
		if ( StringUtils.isBlank( catalogCaption ) ) {
			msg = "catalogName cannot be blank";
			success = false;
		} else if ( StringUtils.isBlank( origCatalogName ) ) {
			msg = "origCatalogName cannot be blank";
			success = false;
		} else if ( origCatalogName.equals( catalogCaption ) ) {
			msg = "origCatalogName  and catalogName is same";
			success = true;
		} else {
			AnalysisService service = new AnalysisService();
			try {
			  service.recaptionCatalog( origCatalogName, catalogCaption );
			  // The success path returns early. A failure falls through to the shared tail below,
			  // which writes success false and the error text.
			  result.put("success", true);
			  result.put( "msg", "success" );
			  return result.toString();
			} catch ( Exception e ) {
			  success = false;
			  msg = "error occured:" + e.getMessage();
      }
		}
		result.put( "success", success );
		result.put( "msg", msg );
		return result.toString();
	}

  @POST
  @Path( "/changeParameters" )
  @Produces( MediaType.APPLICATION_JSON )
  public String changeParametersMondrainSchema(@FormParam( PARAMETERS ) String parameters, @FormParam( CATALOG_NAME ) String catalogName ) throws JSONException {
    boolean success = true;
    String msg = "success";
    JSONObject result = new JSONObject();
    AnalysisService service = new AnalysisService();
    try {
      // Values are passed on without blank checks, so the service decides how null or empty input
      // is handled.
      service.changeParameters( catalogName, parameters );
      result.put("success", true);
      result.put( "msg", "success" );
      return result.toString();
    } catch ( Exception e ) {
      success = false;
      msg = "error occured:" + e.getMessage();
    }
    result.put( "success", success );
    result.put( "msg", msg );
    return result.toString();
  }

	@GET
	@Path( "/checkexists" )
	@Produces( { MediaType.APPLICATION_JSON } )
	@Facet( name = "Unsupported" )
	public String isExist(@QueryParam( "name" ) String name) {
	  JSONObject jsonObject = new JSONObject();
	  AnalysisService service = new AnalysisService();
	  // This call sits outside the try, so a service exception reaches the JAX-RS layer instead of
	  // producing a JSON error body.
	  boolean isExist = service.isExist( name );
	  try {
      jsonObject.put( "exists", isExist );
      jsonObject.put( "success", true );
    } catch ( JSONException e ) {}
    return jsonObject.toString();
	}

  @GET
  @Path( "/list" )
  @Produces( { MediaType.APPLICATION_JSON } )
  @Facet( name = "Unsupported" )
  public String list(@QueryParam( "name" ) String name, @DefaultValue( "false" ) @QueryParam( "includeAccessMap" ) Boolean includeAccessMap, @DefaultValue( "0|1|2|4" ) @QueryParam( "permissions" ) String permissions) {
    JSONObject jsonObject = new JSONObject();
    AnalysisService service = new AnalysisService();
    // includeAccessMap defaults to false and permissions to "0|1|2|4"; both go to the service
    // unchanged.
    JSONArray array = service.getAnalysisDatasourceList(includeAccessMap, permissions);
    try {
      jsonObject.put( "data", array );
      jsonObject.put( "success", true );
    } catch ( JSONException e ) {}
    return jsonObject.toString();
  }

  @POST
  @Consumes( MediaType.APPLICATION_JSON )
  @Produces( MediaType.APPLICATION_JSON )
  @Path( "/verify" )
  public String verifySchema(String json){
    JSONObject result = new JSONObject();
    String driver = "mondrian.olap4j.MondrianOlap4jDriver";
    Connection connection = null;
    try {
      // optString returns an empty string for a missing key, so absent "xml" or "datasource"
      // values still reach the connection attempt.
      JSONObject jo = new JSONObject( json );
      String xml = jo.optString( "xml" );
      String dsName = jo.optString( "datasource" );
      // Loading the class registers the Mondrian olap4j driver with DriverManager before
      // getConnection looks it up.
      Class.forName( driver );

      // The URL names only the provider. The datasource name and the schema XML go in as
      // properties, so the schema comes from the request body and not from a catalog file.
      String url = "jdbc:mondrian:" +
        "Provider=mondrian;";

      Properties jdbcProps = new Properties();

      jdbcProps.put( RolapConnectionProperties.DataSource.name(), dsName );
      jdbcProps.put( RolapConnectionProperties.CatalogContent.name(), xml );

      // Opening the connection makes Mondrian load the schema. An invalid schema or an unknown
      // datasource throws here and becomes success false with the exception message.
      connection = DriverManager.getConnection( url, jdbcProps );

      result.put( "success", true );

    } catch ( Exception e ) {
      e.printStackTrace();
      try {
        result.put( "success", false );
        result.put( "msg", e.getMessage() );
      } catch ( Exception ignore ) {
        ignore.printStackTrace();
      }
    } finally {
      // The connection serves only as a test, so it is closed on every path, and errors during
      // close are ignored.
      if ( connection != null ) {
        try {
          connection.close();
        } catch ( Exception e ) {
        }
        connection = null;
      }
    }
    return result.toString();
  }

}
