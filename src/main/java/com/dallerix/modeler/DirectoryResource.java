/*
 * Creates a repository folder at pathId, with an optional ACL given as a JSON body, and always
 * answers with JSON holding a "seccess" flag, a numeric code and, on failure, msg, instead of
 * throwing.
 */
package com.dallerix.modeler;

import com.dallerix.modeler.auth.FileService;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

import mondrian.util.JacksonUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;
import org.pentaho.platform.api.repository2.unified.webservices.RepositoryFileAclDto;
import org.pentaho.platform.web.http.api.resources.utils.FileUtils;

@Path ("/datafor-modeler/api/repo/dirs")
public class DirectoryResource {


  protected static final Log logger = LogFactory.getLog ( DirectoryResource.class );

  @POST
  @Consumes ( { "application/json" } )
  @Path ( "add" )
  public String createDirs (
    @QueryParam ( "pathId" ) String pathId,
    String aclStr) {
    JSONObject result = new JSONObject ();
    if(StringUtils.isBlank(pathId)) {
      try {
        result.put("seccess", false);
        result.put("code", 410);
        result.put ( "msg", "pathId could not be null" );
      } catch (JSONException e) {
      }
      return result.toString();
    }
    FileService fileService = FileService.instance ();
    // The path is encoded before FileUtils.idToPath converts it for the root-level check.
    pathId = FileService.encodePath(pathId);
    try {
      if ( FileUtils.isRootLevelPath ( FileUtils.idToPath ( pathId ) ) ) {
        try {
          result.put("seccess", false);
          result.put("code", 403);
          result.put ( "msg", "couldNotCreateRootLevelFolder" );
        } catch (JSONException e) {
        }
        return result.toString();
      }
      RepositoryFileAclDto acl = null;
      // The ACL is parsed and passed through prepareAcl only when a body is present, and any
      // failure there gives 410.
      if ( StringUtils.isNotEmpty ( aclStr ) ) {
        try {
          acl = JacksonUtil.readValue ( aclStr, RepositoryFileAclDto.class );
          fileService.prepareAcl ( acl );
        } catch ( Exception e ) {
          try {
            result.put("seccess", false);
            result.put("code", 410);
            result.put ( "msg", "invalid acl" );
          } catch (JSONException e1) {
          }
          return result.toString();
        }
      }

      // A false return is reported as a duplicate folder.
      if ( fileService.doCreateDirSafe ( pathId, acl ) ) {
        try {
          result.put("seccess", true);
          result.put("code", 200);
        } catch (JSONException e) {
        }
        return result.toString();
      } else {
        try {
          result.put("seccess", false);
          result.put("code", 409);
          result.put ( "msg", "couldNotCreateFolderDuplicate" );
        } catch (JSONException e) {
        }
        return result.toString();
      }
    } catch ( org.pentaho.platform.web.http.api.resources.services.FileService.InvalidNameException e ) {
      try {
        result.put("seccess", false);
        result.put("code", 410);
        result.put ( "msg", "containsIllegalCharacters" );
      } catch (JSONException e1) {
      }
      return result.toString();
    } catch ( Throwable t ) {
      try {
        result.put("seccess", false);
        result.put("code", 500);
        result.put ( "msg", t.getMessage() );
      } catch (JSONException e) {
      }
      return result.toString();
    }
  }
}
