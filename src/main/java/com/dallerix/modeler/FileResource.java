/*
 * Serves the repository file REST API: each endpoint delegates to the shared FileService and turns
 * the outcome into a JSON string, or into a zip Response for downloads. Most handlers catch
 * failures and report them inside the JSON body as a success flag plus a code or message, so the
 * HTTP status alone does not show failure. Copy and move first change the repository, then reapply
 * a caller-supplied ACL to each item at its new path through setFileAcls. setFileAcls checks the
 * owner and every recipient with validateUsersAndRoles before anything is written. Deletion
 * records the current user as deleter, and the recycle-bin listing filters on that record.
 */
package com.dallerix.modeler;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.dallerix.modeler.auth.FileService;
import com.dallerix.modeler.datasource.utils.SessionUtils;
import com.dallerix.modeler.file.beans.FileDto;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.gwt.thirdparty.guava.common.annotations.VisibleForTesting;
import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataParam;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.channels.IllegalSelectorException;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import mondrian.util.JacksonUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.enunciate.Facet;
import org.codehaus.enunciate.jaxrs.ResponseCode;
import org.codehaus.enunciate.jaxrs.StatusCodes;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pentaho.platform.api.engine.PentahoAccessControlException;
import org.pentaho.platform.api.repository2.unified.RepositoryFile;
import org.pentaho.platform.api.repository2.unified.UnifiedRepositoryAccessDeniedException;
import org.pentaho.platform.api.repository2.unified.webservices.RepositoryFileAclAceDto;
import org.pentaho.platform.api.repository2.unified.webservices.RepositoryFileAclDto;
import org.pentaho.platform.api.repository2.unified.webservices.RepositoryFileDto;
import org.pentaho.platform.api.repository2.unified.webservices.RepositoryFileTreeDto;
import org.pentaho.platform.api.repository2.unified.webservices.StringKeyStringValueDto;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.repository2.unified.jcr.JcrRepositoryFileUtils;
import org.pentaho.platform.util.messages.LocaleHelper;
import org.pentaho.platform.web.http.api.resources.Setting;
import org.pentaho.platform.web.http.api.resources.services.FileService.DownloadFileWrapper;
import org.pentaho.platform.web.http.api.resources.utils.FileUtils;

/**
 * 资源管理的类
 */
@Path("/datafor-modeler/api/repo/files")
public class FileResource {
  /**
   * Shared logger; in this class only the metadata lookup writes to it.
   */
  protected static final Log logger = LogFactory.getLog(FileResource.class);

  /**
   * One FileService instance is obtained from FileService.instance() and used by every endpoint.
   * The field is protected and not final, so a subclass can replace it.
   */
  protected FileService fileService = FileService.instance();


  /**
   * 获取树形数据
   */
  @GET
  @Path( "/tree" )
  @Produces( { APPLICATION_JSON } )
  @StatusCodes( {
      @ResponseCode( code = 200, condition = "Successfully retrieved the list of files from root of the repository."),
      @ResponseCode( code = 404, condition = "Invalid parameters." ),
      @ResponseCode( code = 500, condition = "Server Error." ) } )
  public String doGetTree(
      final @QueryParam( "pathId" ) String pathId,
      final @QueryParam( "depth" ) Integer depth,
      final @QueryParam( "filter" ) String filter,
      final @QueryParam( "showHidden" ) Boolean showHidden,
      @DefaultValue( "false" ) final @QueryParam( "includeAcls" ) Boolean includeAcls, // specifies whether to get ACL info
      @DefaultValue( "false" ) final @QueryParam( "includeAccessMap" ) Boolean includeAccessMap, // specifies whether to get user access info
      @DefaultValue( "false" ) final @QueryParam( "includeMetadata" ) Boolean includeMetadata, // specifies whether to get the metadata info
      @DefaultValue( "0|1|2|4" ) final @QueryParam( "permissions" ) String permissions,
      @DefaultValue( "false" ) final @QueryParam( "includeSysDirs" ) Boolean includeSystemFolders,
      // 以指定用户或角色身份执行
      final @QueryParam( "runuser" ) String runuser,
      final @QueryParam( "runrole" ) String runrole) {

    // The lookup and its JSON conversion are wrapped in a Callable so that the whole unit can be
    // handed to SessionUtils.runAsUserOrRole together with runuser and runrole.
    Callable<String> call = new Callable<String>() {
      public String call() throws Exception {
        RepositoryFileTreeDto file = null;
        // Every query value is forwarded unchanged, including nulls for depth, filter and
        // showHidden; permissions defaults to "0|1|2|4" when absent.
        file = fileService.doGetTreeInner(pathId, depth, filter, showHidden, includeAcls, includeAccessMap,
            includeMetadata, permissions,  includeSystemFolders);
        // Serialization happens inside the callable, so it runs under the same identity as the
        // lookup.
        return JacksonUtil.toJson(file);
      }
    };

    try {
      // On success the body is the bare tree JSON with no success key. Any exception, from the
      // lookup, the serialization or the identity switch, is turned into
      // {"success":false,"msg":...} instead, so callers must check for that shape.
      return SessionUtils.runAsUserOrRole(call, runuser, runrole);
    } catch (Exception e) {
      JSONObject jsonObject = new JSONObject();
      try {
        jsonObject.put("success", false);
        jsonObject.put("msg", e.getMessage());
      } catch (Exception e2) {
      }
      return jsonObject.toString();
    }

  }

  /**
   * 获取树形数据
   */
  @GET
  @Path( "/treemulti" )
  @Produces( { APPLICATION_JSON } )
  @StatusCodes( {
      @ResponseCode( code = 200, condition = "Successfully retrieved the list of files from root of the repository."),
      @ResponseCode( code = 404, condition = "Invalid parameters." ),
      @ResponseCode( code = 500, condition = "Server Error." ) } )
  public String doGetTreeMulti(
      final @QueryParam( "pathId" ) String pathIds,
      final @QueryParam( "depth" ) Integer depth,
      final @QueryParam( "filter" ) String filter,
      final @QueryParam( "showHidden" ) Boolean showHidden,
      @DefaultValue( "false" ) final @QueryParam( "includeAcls" ) Boolean includeAcls, // specifies whether to get ACL info
      @DefaultValue( "false" ) final @QueryParam( "includeAccessMap" ) Boolean includeAccessMap, // specifies whether to get user access info
      @DefaultValue( "false" ) final @QueryParam( "includeMetadata" ) Boolean includeMetadata, // specifies whether to get the metadata info
      @DefaultValue( "0|1|2|4" ) final @QueryParam( "permissions" ) String permissions,
      @DefaultValue( "false" ) final @QueryParam( "includeSysDirs" ) Boolean includeSystemFolders
      ) {

    // pathId carries several paths joined by the literal separator "|/|", and the pipes are
    // escaped because split takes a regex. For example "/public|/|/home/a" yields "/public" and
    // "/home/a". The parameter must be present, because split is called on it directly.
    String[] pathIdArr = pathIds.split("\\|/\\|");

    // A synthetic root with no file of its own collects one child per requested path, in request
    // order, so the client receives a single tree.
    RepositoryFileTreeDto fileAll = new RepositoryFileTreeDto();
    List<RepositoryFileTreeDto> childrens = new ArrayList<RepositoryFileTreeDto>();
    fileAll.setChildren(childrens);

    for( String pathId : pathIdArr) {

      RepositoryFileTreeDto file = fileService.doGetTreeInner(pathId, depth, filter, showHidden, includeAcls, includeAccessMap,
          includeMetadata, permissions,  includeSystemFolders);

      // A null tree is skipped, so the root can have fewer children than paths were requested.
      // Unlike /tree, this endpoint runs under the caller's own session.
      if( file != null )
        childrens.add(file);
    }

    return JacksonUtil.toJson(fileAll);

  }

  /**
   * 获取子级别列表
   */
  public List<FileDto> doGetChildrenInner(
      @QueryParam( "pathId" ) String pathId, @QueryParam( "filter" ) String filter,
      @QueryParam( "showHidden" ) Boolean showHidden,
      @DefaultValue( "false" ) final @QueryParam( "includeAcls" ) Boolean includeAcls, // specifies whether to get ACL info
      @DefaultValue( "false" ) final @QueryParam( "includeAccessMap" ) Boolean includeAccessMap, // specifies whether to get user access info
      @DefaultValue( "false" ) final @QueryParam( "includeMetadata" ) Boolean includeMetadata, // specifies whether to get the metadata info
      @DefaultValue( "0|1|2|4" ) final @QueryParam( "permissions" ) String permissions) {

    // 替换pathId
    pathId = FileService.encodePath(pathId);

    // 得到子列表
    List<RepositoryFileDto> list = fileService.doGetChildren(pathId, filter, showHidden, includeAcls);

    // The path is encoded before the listing. includeAcls is applied by doGetChildren itself,
    // while access maps and metadata are added to each FileDto afterwards. The method has no HTTP
    // method annotation, so it is reached through doGetChildren.
    List<FileDto> result = FileDto.build(list);
    // One map is reused by doHandleTitle for every child of this listing and is dropped when the
    // call ends.
    Map<String, String> cache = new HashMap<String, String>();
    for(FileDto file: result){
      fileService.doHandleTitle(file, cache);

      // Boolean.TRUE.equals treats a null flag as false, so the extra per-file service calls run
      // only when the flag is explicitly true.
      if (Boolean.TRUE.equals(includeAccessMap)) {
        fileService.doGetAccess(file, permissions);
      }

      if (Boolean.TRUE.equals(includeMetadata)) {
        fileService.doGetMetadata(file);
      }

    }
    // The list keeps the order returned by doGetChildren.
    return result;

  }

  /**
   *
   * 搜索
   */
  @GET
  @Path( "/search" )
  @Produces( { APPLICATION_JSON } )
  @StatusCodes( {
      @ResponseCode( code = 200, condition = "Successfully retrieved the list of files from root of the repository."),
      @ResponseCode( code = 404, condition = "Invalid parameters." ),
      @ResponseCode( code = 500, condition = "Server Error." ) } )
  public String doGetSearch(
      final @QueryParam( "word" ) String word,
      @DefaultValue( "false" ) final @QueryParam( "showHidden" ) Boolean showHidden,
      @DefaultValue( "false" ) final @QueryParam( "includeAcls" ) Boolean includeAcls, // specifies whether to get ACL info
      @DefaultValue( "false" ) final @QueryParam( "includeAccessMap" ) Boolean includeAccessMap, // specifies whether to get user access info
      @DefaultValue( "false" ) final @QueryParam( "includeMetadata" ) Boolean includeMetadata, // specifies whether to get the metadata info
      @DefaultValue( "0|1|2|4" ) final @QueryParam( "permissions" ) String permissions,
      @DefaultValue( "false" ) final @QueryParam( "includeSysDirs" ) Boolean includeSystemFolders) {

    JSONObject result = new JSONObject();

    // The filters become "*|FILES" for /public and the user's home folder, both fetched with null
    // depth, and "*|FOLDERS" for /etc/mondrian at depth 1. The home path is built from the current
    // session's user name.
    String regex = "*";

    // 获取/public下所有文件
    RepositoryFileTreeDto filePublic = fileService.doGetTreeInner("/public", null, regex + "|FILES", showHidden, includeAcls, includeAccessMap,
            includeMetadata, permissions,  includeSystemFolders);

    // 获取/home/username下所有文件
    RepositoryFileTreeDto fileHome = fileService.doGetTreeInner("/home/" +  PentahoSessionHolder.getSession().getName() , null, regex + "|FILES", showHidden, includeAcls, includeAccessMap,
            includeMetadata, permissions,  includeSystemFolders);

    // 获取/etc/mondrian下一级文件夹
    RepositoryFileTreeDto schema = fileService.doGetTreeInner("/etc/mondrian", 1, regex + "|FOLDERS", showHidden, includeAcls, includeAccessMap,
        includeMetadata, permissions,  includeSystemFolders);


    // The matches are concatenated in the order public, home, schema folders. No de-duplication is
    // done.
    List<RepositoryFileDto> list = fileService.filterTree(filePublic, word);
    list.addAll(fileService.filterTree(fileHome, word));
    list.addAll(fileService.filterTree(schema, word));

    // If building the JSON fails, the exception is swallowed and the body may lack the success or
    // data keys.
    try {
      result.put("success", true);
      result.put("data", JacksonUtil.toJsonArray(list));
    } catch (JSONException e) {}

    return result.toString();
  }

  /**
   * 获取下一级别
   */
  @GET
  @Path( "/children" )
  @Produces( { APPLICATION_JSON } )
  @StatusCodes( {
      @ResponseCode( code = 200, condition = "Successfully retrieved the list of child files from selected repository path of the repository."),
      @ResponseCode( code = 500, condition = "Server Error." ) } )
  public String doGetChildren(
      @QueryParam( "pathId" ) String pathId, @QueryParam( "filter" ) String filter,
      @QueryParam( "showHidden" ) Boolean showHidden,
      @DefaultValue( "false" ) final @QueryParam( "includeAcls" ) Boolean includeAcls, // specifies whether to get ACL info
      @DefaultValue( "false" ) final @QueryParam( "includeAccessMap" ) Boolean includeAccessMap, // specifies whether to get user access info
      @DefaultValue( "false" ) final @QueryParam( "includeMetadata" ) Boolean includeMetadata, // specifies whether to get the metadata info
      @DefaultValue( "0|1|2|4" ) final @QueryParam( "permissions" ) String permissions) {

    // Serializes the FileDto list from doGetChildrenInner directly. The response has no success
    // wrapper, and exceptions are not caught here.
    List<FileDto> list = doGetChildrenInner(pathId, filter, showHidden, includeAcls, includeAccessMap,
        includeMetadata, permissions);

    return JacksonUtil.toJson(list);

  }

  /**
   * 复制文件
   */
  @PUT
  @Path( "/children" )
  @Consumes( { APPLICATION_JSON } )
  @Facet( name = "Unsupported" )
  public String doCopyFiles(
      @QueryParam( "pathId" ) String pathId,
      @QueryParam( "mode" ) Integer mode,
      @QueryParam( "fileId" ) String params,
      String json // 权限对象
      ) throws JSONException {


    // Failures are reported only inside the JSON body: IllegalArgumentException gives 409,
    // repository access denial gives 401, and anything else gives 500.
    JSONObject result = new JSONObject();

    // fileId is a comma-separated id list. mode is passed to the service unchanged.
    try {

      // 复制文件
      fileService.doCopyFiles(FileService.encodePath(pathId), mode, params);

      // 分割为文件
      String[] sourceFileIds = FileUtils.convertCommaSeparatedStringToArray(params);
      // Each source id is looked up again after the copy. The ACL is applied at pathId + "/" +
      // name, the copy's expected location; for example pathId "/public/a" and file "r.prpt" give
      // "/public/a/r.prpt". The unencoded pathId is used for this path, and an id that no longer
      // resolves is skipped.
      for (final String fileId : sourceFileIds) {
        RepositoryFile file = fileService.getFileById(fileId);
        if(file != null){

          // 得到新的文件路径
          String filePath = pathId + "/" + file.getName();

          // 设置权限
          setFileAcls(filePath, json);
        }
      }


      result.put("success", true);
      result.put("responseCode", 200);
    } catch (IllegalArgumentException e) {
      result.put("success", false);
      result.put("responseCode", 409);
    } catch ( org.pentaho.platform.api.repository2.unified.UnifiedRepositoryAccessDeniedException e ) {
      result.put("success", false);
      result.put("responseCode", 401);
    } catch (Exception e) {
      result.put("success", false);
      result.put("responseCode", 500);
    }

    return result.toString();
  }

  /**
   * Reports whether pathId exists. When it exists and permissions is non-empty, an accessMap array
   * of the caller's settings for those permissions is added as well.
   */
  @GET
  @Path( "/checkexists" )
  @Produces( { APPLICATION_JSON } )
  @Facet( name = "Unsupported" )
  public String checkExists(
      @QueryParam( "pathId" ) final String pathId, @QueryParam( "permissions" ) final String permissions) {


    JSONObject jsonObject = new JSONObject();

    // The existence check runs before the permission lookup, so a missing path never triggers
    // doGetCanAccessList.
    boolean isExist = fileService.isSysExist(pathId);

    try {
      if(isExist && StringUtils.isNotEmpty(permissions)){
        List<Setting> settingList = fileService.doGetCanAccessList(pathId, permissions);

        jsonObject.put("accessMap", new JSONArray(settingList, false));
      }

      jsonObject.put("exists", isExist);
      jsonObject.put("success", true);

    } catch (JSONException e) {}

    // A JSONException while filling the object is swallowed, leaving whatever keys were already
    // written.
    return jsonObject.toString();

  }

  /**
   * Move files to the <code>pathId</code> folder and apply the given ACL to each moved file.
   *
   * @param pathId target path to move objects to
   * @param params comma separated list of file ids to move
   * @param json   ACL to set on the moved files
   * @return JSON object with success flag and response code
   */
  @PUT
  @Path( "/move" )
  @Consumes( { APPLICATION_JSON } )
  @Facet( name = "Unsupported" )
  @StatusCodes( {
      @ResponseCode( code = 200, condition = "Successfully moved the file." ),
      @ResponseCode( code = 403, condition = "Failure to move the file due to path not found." ),
      @ResponseCode( code = 500, condition = "Failure to move the file." ) } )
  public String doMove(@QueryParam( "pathId" ) String pathId,
      @QueryParam( "fileId" ) String params,
      String json // 权限对象
  ) throws JSONException {
    // The error codes map as in doCopyFiles, and they too appear only in the body.
    JSONObject result = new JSONObject();

    try {

      // 移动文件
      fileService.doMoveFiles(FileService.encodePath(pathId), params);

      // 分割为文件
      String[] sourceFileIds = FileUtils.convertCommaSeparatedStringToArray(params);
      for (final String fileId : sourceFileIds) {

        // The file is fetched by its id after the move, and its name gives the new path where the
        // ACL is applied. A null result skips that id.
        RepositoryFile file = fileService.getFileById(fileId);
        if(file != null){

          // 得到新的文件路径
          String filePath = pathId + "/" + file.getName();

          // 设置权限
          setFileAcls(filePath, json);
        }
      }

      result.put("success", true);
      result.put("responseCode", 200);
    } catch (IllegalArgumentException e) {
      result.put("success", false);
      result.put("responseCode", 409);
    } catch ( org.pentaho.platform.api.repository2.unified.UnifiedRepositoryAccessDeniedException e ) {
      result.put("success", false);
      result.put("responseCode", 401);
    } catch (Exception e) {
      result.put("success", false);
      result.put("responseCode", 500);
    }
    return result.toString();
  }

  /**
   * Get a list of permissions for the file or folder at <code>pathId</code>.
   *
   * @param pathId path to file or folder
   * @param permissions string of concatenated permissions to get access info on i.e. 0|1|2|4
   * @return JSON list of permissions
   */
  @GET
  @Path( "/canAccessMap" )
  @Produces( { APPLICATION_JSON } )
  @StatusCodes( {
      @ResponseCode( code = 200, condition = "Successfully retrieved the permissions of the file." ),
      @ResponseCode( code = 500, condition = "Unable to retrieve the permissions of the file due to some other error." ) } )
  public String doGetCanAccessList( @QueryParam( "pathId" ) final String pathId, @QueryParam( "permissions" ) final String permissions ) {
    // Returns the settings list as JSON with no success wrapper; exceptions propagate to the
    // container.
    List<Setting> settings = fileService.doGetCanAccessList(pathId, permissions);

    return JacksonUtil.toJson(settings);
  }

  /**
   * canAccessMap批量获取
   */
  @POST
  @Path("/canAccessMapBatch")
  @Produces({ APPLICATION_JSON })
  @StatusCodes({ @ResponseCode(code = 200, condition = "Successfully retrieved the permissions of the file."),
      @ResponseCode(code = 500, condition = "Unable to retrieve the permissions of the file due to some other error.") })
  public String doGetCanAccessListBatch(Map<String, String> map) {

    // The request body maps each path to its permission string, and the result maps each path to
    // its settings array, for example {"/public/a": [...]}.
    JSONObject result = new JSONObject();

    for (String pathId : map.keySet()) {

      String permissions = map.get(pathId);

      List<Setting> settings = fileService.doGetCanAccessList(pathId, permissions);

      JSONArray settingsJa = new JSONArray(settings, false);

      try {
        // A failure to add one path is swallowed, so that path is simply missing from the result.
        result.put(pathId, settingsJa);
      } catch (Exception e) {
      }
    }

    return result.toString();
  }

  /**
   * Returns the ACL as JSON, or {"success":false,"responseCode":410} when the service returns
   * null.
   */
  @GET
  @Path( "/acl" )
  @Produces( { APPLICATION_JSON } )
  public String doGetFileAcl(@QueryParam( "pathId" ) final String pathId ) {

    RepositoryFileAclDto acl = fileService.doGetFileAcl(pathId);

    if(acl == null){
      JSONObject result = new JSONObject();
      try {
        result.put("success", false);
        result.put("responseCode", 410);
      } catch (JSONException e) {}
      return result.toString();
    }else{
      return JacksonUtil.toJson(acl);
    }


  }

  /**
   * Parses the body into an ACL, validates the owner and recipients, then writes it to pathId.
   * Copy and move also call this method for each affected item.
   */
  @PUT
  @Path( "/acl" )
  @Consumes( { APPLICATION_JSON } )
  public String setFileAcls(@QueryParam( "pathId" ) final String pathId, String json ) {

    JSONObject result = new JSONObject();

    try {

      // A body that cannot be parsed into an ACL reaches the outer catch and gives 400 with the
      // parser's message.
      RepositoryFileAclDto acl = JacksonUtil.readValue(json, new TypeReference<RepositoryFileAclDto>() {});

      try {

        // A failed principal check returns 401 without touching the repository.
        if (validateUsersAndRoles(acl)) {
          fileService.setFileAcls(pathId, acl);
          result.put("success", true);
          result.put("responseCode", 200);
        } else {
          result.put("success", false);
          result.put("responseCode", 401);
        }

      } catch (FileNotFoundException e) {
        result.put("success", false);
        result.put("responseCode", 410);
      } catch (Exception e) {
        result.put("success", false);
        result.put("responseCode", 500);
      }

    } catch (Exception e) {
      try {
        result.put("msg", e.getMessage());
        result.put("success", false);
        result.put("responseCode", 400);
      } catch (JSONException e1) {}
    }

    return result.toString();

  }

  @PUT
  @Path("/aclBatch")
  @Consumes({ APPLICATION_JSON })
  public String setFileAcls(String json) throws JSONException {

    // data is attached before parsing, so even a 400 response carries an empty data array.
    JSONObject result = new JSONObject();

    JSONArray data = new JSONArray();
    result.put("data", data);

    try {

      // 新的列表
      Map<String, RepositoryFileAclDto> acls = JacksonUtil.readValue(json, new TypeReference<Map<String, RepositoryFileAclDto>>() {});

      // success starts as true and is cleared only when a path throws. A path rejected by
      // validation gets "401" but leaves success true.
      result.put("success", true);

      for(String pathId : acls.keySet()){

        JSONObject piece = new JSONObject();
        // Each path gets its own object, for example {"/public/a":"200"}; the codes are strings,
        // not numbers.
        data.put(piece);

        try {

          if (validateUsersAndRoles(acls.get(pathId))) {
            fileService.setFileAcls(pathId, acls.get(pathId));
            piece.put(pathId, "200");
          }else{
            piece.put(pathId, "401");
          }

        } catch ( Exception e) {
          result.put("success", false);
          piece.put(pathId, "500");
        }

      }

    }catch (Exception e) {
      result.put("success", false);
      result.put("msg", e.getMessage());
      result.put("responseCode", 400);
    }

    return result.toString();

  }

  /**
   * Get the metadata for the selected repository path.
   *
   * @param pathId encoded path
   * @return A List of StringKeyStringValueDto objects representing the metadata for this repository item, or null if the file is not found.
   */
  @GET
  @Path( "/metadata" )
  @Produces( { APPLICATION_JSON } )
  @StatusCodes( {
      @ResponseCode( code = 200, condition = "Successfully retrieved metadata." ),
      @ResponseCode( code = 403, condition = "Invalid path." ),
      @ResponseCode( code = 500, condition = "Server Error." ) } )
  public List<StringKeyStringValueDto> doGetMetadata( @QueryParam( "pathId" ) String pathId ) {
    // Only FileNotFoundException is caught: it is logged and null is returned. Any other exception
    // propagates.
    try {

      // 转化pathId
      pathId = FileService.encodePath(pathId);

      return fileService.doGetMetadata(pathId);
    } catch (FileNotFoundException e) {
      // The logged path is the encoded form, because pathId was reassigned above.
      logger.error("File " + pathId + "not found");
    }
    return null;
  }

  @GET
  @Path( "/test" )
  @Produces( { APPLICATION_JSON } )
  @StatusCodes( {
      @ResponseCode( code = 200, condition = "Successfully retrieved metadata." ),
      @ResponseCode( code = 403, condition = "Invalid path." ),
      @ResponseCode( code = 500, condition = "Server Error." ) } )
  public String doTest(@QueryParam( "use" ) @DefaultValue("false") Boolean use) {
    // use defaults to false, so it is non-null when bound from the query. When true the endpoint
    // returns every recycle-bin entry through doGetDeletedFiles(true); otherwise it returns the
    // constant "[1]".
    if(use){
      return doGetDeletedFiles(true);
    }else{
      return "[1]";
    }
  }

  /**
   * Set the metadata for several repository paths.
   *
   * @param metadata map from path to a List of StringKeyStringValueDto objects representing the new metadata
   * @return JSON object with a result entry per path
   * @throws JSONException
   */
  @PUT
  @Path( "/metadata" )
  @Produces( { APPLICATION_JSON } )
  public String doSetMetadata(Map<String, List<StringKeyStringValueDto>> metadata)
      throws JSONException {

    // Each path produces a piece with success and an optional msg. The pieces carry no path, so
    // callers must match them to paths by the order in which the map's keys are iterated.
    JSONObject result = new JSONObject();

    JSONArray data = new JSONArray();
    result.put("data", data);

    for(String pathId : metadata.keySet()){

      JSONObject piece = new JSONObject();
      data.put(piece);

      try {

        fileService.doSetMetadata(pathId, metadata.get(pathId));

        piece.put("success", true);
      } catch(GeneralSecurityException se){
        piece.put("success", false);
        piece.put("msg", "401");
      } catch (Throwable e) {
        piece.put("success", false);
        piece.put("msg", e.getMessage());
      }
    }

    return result.toString();

  }


  /**
   * 获取文件或文件夹内容
   *
   * @param pathId path to file or folder
   * @return JSON object describing the file or folder
   */
  @GET
  @Path( "/content" )
  @Produces( { "*/*" } )
  public String doGetFileOrDir( @QueryParam( "mode" ) final String mode, @QueryParam( "pathId" ) final String pathId ) {

    // The object is replaced by the service's result on success. If getFileByPath throws, the
    // empty object created here receives success false and the message. mode is not used by this
    // method.
    JSONObject result = new JSONObject();

    try {

      result = fileService.getFileByPath(pathId);

      result.put("success", true);

    }catch (Exception e){

      try {
        result.put("success", false);
        result.put("msg", e.getMessage());
      } catch (Exception e2) {}
      return result.toString();
    }

    return result.toString();
  }

  /**
   * 获取节点属性
   */
  @GET
  @Path( "/dataprops" )
  @Produces( { APPLICATION_JSON } )
  @StatusCodes( {
      @ResponseCode( code = 200, condition = "Successfully retrieved the list of files from root of the repository."),
      @ResponseCode( code = 404, condition = "Invalid parameters." ),
      @ResponseCode( code = 500, condition = "Server Error." ) } )
  public String doGetNodeProperties(
      @QueryParam( "pathId" ) String pathId) throws JSONException {

    JSONObject result = new JSONObject();

    // Encoding happens outside the try, so an exception from encodePath propagates instead of
    // producing a success:false body.
    pathId = FileService.encodePath(pathId);

    try {

      // The service's node properties are returned under data.
      JSONArray data = fileService.getNodeProperties(pathId);

      result.put("success", true);
      result.put("data", data);

    } catch (Exception e) {
      result.put("success", false);
      result.put("msg", e.getMessage());
    }

    return result.toString();
  }

  /**
   * Download a file or folder as a zip file. On failure an error.txt attachment
   * with the error message is returned.
   *
   * @param pathIdsToDownload pathId to download. Required.
   * @param userAgent         This option is passed from browser to identify it. Required.
   * @param strWithManifest   This is for download with manifest in zip
   * @return response containing zip file to download
   * @throws UnsupportedEncodingException if the encoding is not supported on the server
   */
  @GET
  @Path( "/download" )
  @Produces( { "*/*" } )
  @StatusCodes( {
      @ResponseCode( code = 200, condition = "Successful download." ),
      @ResponseCode( code = 400, condition = "Usually a bad pathId." ),
      @ResponseCode( code = 403, condition = "pathId points at a file the user doesn't have access to." ),
      @ResponseCode( code = 404, condition = "File not found." ),
      @ResponseCode( code = 500, condition = "Failed to download file for another reason." ) } )
  public Response doGetFileOrDirAsDownload(
      @HeaderParam( "user-agent" ) final String userAgent,
      @QueryParam( "pathId" ) String pathIdsToDownload,
      @QueryParam( "withManifest" ) String strWithManifest ) throws UnsupportedEncodingException {

    try {
      // Every failure is answered with status 200 and an error.txt attachment whose text names the
      // cause. Content-length is the UTF-8 byte count of that text, for example 9 for "Not Found".
      DownloadFileWrapper downloadFileWrapper = fileService.doGetFileOrDirAsDownload(userAgent,pathIdsToDownload,strWithManifest);

      return buildZipOkResponse(downloadFileWrapper);

    } catch (InvalidParameterException e) {
      return Response.ok("Invalid Parameter".getBytes("UTF-8"), MediaType.APPLICATION_OCTET_STREAM)
          .header("content-disposition", "attachment; filename = error.txt")
          .header("content-length", "Invalid Parameter".getBytes("UTF-8").length)
          .build();
    } catch (IllegalSelectorException e) {
      // IllegalSelectorException and PentahoAccessControlException both produce the "Forbidden"
      // text.
      return Response.ok("Forbidden".getBytes("UTF-8"), MediaType.APPLICATION_OCTET_STREAM)
          .header("content-disposition", "attachment; filename = error.txt")
          .header("content-length", "Forbidden".getBytes("UTF-8").length)
          .build();
    } catch (PentahoAccessControlException e) {
      return Response.ok("Forbidden".getBytes("UTF-8"), MediaType.APPLICATION_OCTET_STREAM)
          .header("content-disposition", "attachment; filename = error.txt")
          .header("content-length", "Forbidden".getBytes("UTF-8").length)
          .build();
    } catch (FileNotFoundException e) {
      return Response.ok("Not Found".getBytes("UTF-8"), MediaType.APPLICATION_OCTET_STREAM)
          .header("content-disposition", "attachment; filename = error.txt")
          .header("content-length", "Not Found".getBytes("UTF-8").length)
          .build();
    } catch (Throwable e) {
      // String.valueOf turns a null message into the text "null", so the error body is never
      // empty.
      return Response.ok(String.valueOf(e.getMessage()).getBytes("UTF-8"), MediaType.APPLICATION_OCTET_STREAM)
          .header("content-disposition", "attachment; filename = error.txt")
          .header("content-length", String.valueOf(e.getMessage()).getBytes("UTF-8").length)
          .build();
    }
  }

  /**
   * Download a group of files as a zip file. On failure an error.txt attachment
   * with the error message is returned.
   *
   * @param pathIdsToDownload A JSON list of pathIds to download or one pathId. Required.
   * @param userAgent         This option is passed from browser to identify it. Required.
   * @return response containing zip file to download
   * @throws UnsupportedEncodingException if the encoding is not supported on the server
   */
  @GET
  @Path( "/downloadList" )
  @Produces( { "*/*" } )
  @StatusCodes( {
      @ResponseCode( code = 200, condition = "Successful download." ),
      @ResponseCode( code = 400, condition = "Usually a bad pathId." ),
      @ResponseCode( code = 403, condition = "pathId points at a file the user doesn't have access to." ),
      @ResponseCode( code = 404, condition = "File not found." ),
      @ResponseCode( code = 500, condition = "Failed to download file for another reason." ) } )
  public Response doGetFileOrDirAsDownloadList(
      @HeaderParam( "user-agent" ) final String userAgent,
      @QueryParam( "pathIds" ) String pathIdsToDownload) throws UnsupportedEncodingException {
    try {

      // 转为List
      List<String> pathList = null;
      // pathIds is read as a JSON list; if parsing fails, the raw value becomes a one-item list.
      // For example ["/a","/b"] gives two paths, while /public/x is not JSON and gives just
      // "/public/x".
      try {
        pathList = JacksonUtil.readValue(pathIdsToDownload, List.class);
      } catch (Exception e) {
        pathList = new ArrayList<String>();
        pathList.add(pathIdsToDownload);
      }

      // The error mapping below is the same as for the single download.
      DownloadFileWrapper downloadFileWrapper = fileService.doGetFileOrDirAsDownloadList(userAgent, pathList);

      return buildZipOkResponse(downloadFileWrapper);

    } catch (InvalidParameterException e) {
      return Response.ok("Invalid Parameter".getBytes("UTF-8"), MediaType.APPLICATION_OCTET_STREAM)
          .header("content-disposition", "attachment; filename = error.txt")
          .header("content-length", "Invalid Parameter".getBytes("UTF-8").length)
          .build();
    } catch (IllegalSelectorException e) {
      return Response.ok("Forbidden".getBytes("UTF-8"), MediaType.APPLICATION_OCTET_STREAM)
          .header("content-disposition", "attachment; filename = error.txt")
          .header("content-length", "Forbidden".getBytes("UTF-8").length)
          .build();
    } catch (PentahoAccessControlException e) {
      return Response.ok("Forbidden".getBytes("UTF-8"), MediaType.APPLICATION_OCTET_STREAM)
          .header("content-disposition", "attachment; filename = error.txt")
          .header("content-length", "Forbidden".getBytes("UTF-8").length)
          .build();
    } catch (FileNotFoundException e) {
      return Response.ok("Not Found".getBytes("UTF-8"), MediaType.APPLICATION_OCTET_STREAM)
          .header("content-disposition", "attachment; filename = error.txt")
          .header("content-length", "Not Found".getBytes("UTF-8").length)
          .build();
    } catch (Throwable e) {
      return Response.ok(String.valueOf(e.getMessage()).getBytes("UTF-8"), MediaType.APPLICATION_OCTET_STREAM)
          .header("content-disposition", "attachment; filename = error.txt")
          .header("content-length", String.valueOf(e.getMessage()).getBytes("UTF-8").length)
          .build();
    }
  }

  /**
   * This API is used for single file import and for a ZIP file which contains a set of exported files and folders.
   *
   * @param importDir        the directory to restore the exported file or folder
   * @param overwriteFile    unless set to 'false', if a file with the same name exists, it will be overwritten
   * @param aclStr           the repository permission
   * @param fileUpload       object that represents the file
   * @param retainOwnership  if set to 'true', the owner is retained
   * @return JSON result of the import
   */
  @POST
  @Path("/import")
  @Consumes( MediaType.MULTIPART_FORM_DATA )
  @Produces({ APPLICATION_JSON })
  @Facet( name = "Unsupported" )
  public String doPostImport(
      @FormDataParam( "importDir" ) String importDir,
      @FormDataParam( "overwriteFile" ) @DefaultValue ( "true" ) String overwriteFile,
      @FormDataParam( "overwriteAclPermissions" ) String overwriteAclPermissions,
      @FormDataParam( "applyAclPermissions" ) String applyAclPermission,
      @FormDataParam( "acl" ) String aclStr,
      @FormDataParam( "retainOwnership" ) String retainOwnership,
      @FormDataParam( "charSet" ) @DefaultValue ( "UTF-8" ) String charSet,// for .csv file import
      @FormDataParam( "fileUpload" ) InputStream fileUpload,
      @FormDataParam( "fileUpload" ) FormDataContentDisposition fileInfo,
      @FormDataParam( "fileNameOverride" ) String fileNameOverride ) {

    // overwriteFile is true unless it is exactly "false", so a missing value also means overwrite.
    // The other three flags are true only for the exact string "true".
    boolean overwriteFileFlag = !"false".equals( overwriteFile );
    boolean overwriteAclSettingsFlag = "true".equals( overwriteAclPermissions );
    boolean applyAclSettingsFlag = "true".equals( applyAclPermission );
    boolean retainOwnershipFlag = "true".equals( retainOwnership );
    // fileNameOverride wins when present; otherwise the name comes from the multipart content
    // disposition.
    String fileName = fileNameOverride != null ? fileNameOverride : fileInfo.getFileName();

    // The service result is turned into the response text with toString.
    return this.fileService.importFile(importDir, fileName, fileUpload, overwriteFileFlag, overwriteAclSettingsFlag, applyAclSettingsFlag, retainOwnershipFlag, aclStr, charSet).toString();

  }

  @POST
  @Path("/rename")
  @Produces({ APPLICATION_JSON })
  public String doRename (
      @FormParam( "pathId" ) String pathId,
      @FormParam( "newName" ) String newName) {

    JSONObject result = new JSONObject();

    try {

      // The checks run in this order: empty pathId, control characters in newName, then checkName.
      // Each returns a 400 before the repository is touched. This endpoint reports its status
      // under "code", not "responseCode".
      if (StringUtils.isEmpty(pathId)) {
        result.put("success", false);
        result.put("code", 400);
        result.put("msg", "pathId cannot be empty");
        return result.toString();
      }

      // Encoding happens only after the emptiness check, so an empty value never reaches
      // encodePath.
      pathId = FileService.encodePath(pathId);

      if (FileUtils.containsControlCharacters(newName)) {
        result.put("success", false);
        result.put("code", 400);
        result.put("msg", "containsIllegalCharacters");
        return result.toString();
      }

      try {
        // The repository's own name rules are applied, and the exception's message is returned to
        // the client.
        JcrRepositoryFileUtils.checkName(newName);
      } catch (Exception e) {
        result.put("success", false);
        result.put("code", 400);
        result.put("msg", e.getMessage());
        return result.toString();
      }

      try {
        boolean success = fileService.doRename(pathId, newName);

        // A false return from the service means the source was not found and gives 404. An
        // IllegalArgumentException means the target name already exists and gives 409.
        if (success) {
          result.put("success", true);
          result.put("code", 200);
        } else {
          result.put("success", false);
          result.put("code", 404);
          result.put("msg", "file not found");
        }
        return result.toString();

      } catch (IllegalArgumentException e) {
        result.put("success", false);
        result.put("code", 409);
        result.put("msg", "destination is already exist");
        return result.toString();
      }


    } catch (Throwable t) {
      try {
        result.put("success", false);
        result.put("code", 500);
        result.put("msg", t.getMessage());
      } catch (JSONException e2) {}
      return result.toString();
    }

  }

  @POST
  @Path("/recaption")
  @Produces({ APPLICATION_JSON })
  public String doRecaption (
      @FormParam( "pathId" ) String pathId,
      @FormParam( "newName" ) String newName) {

    JSONObject result = new JSONObject();

    try {

      // Uses the same codes and flow as doRename, but newName is not checked for control
      // characters or by checkName here.
      if (StringUtils.isEmpty(pathId)) {
        result.put("success", false);
        result.put("code", 400);
        result.put("msg", "pathId cannot be empty");
        return result.toString();
      }

      pathId = FileService.encodePath(pathId);

      try {
        // doRecaption is called with the encoded path. Its false and IllegalArgumentException
        // outcomes map to 404 and 409 as in rename.
        boolean success = fileService.doRecaption(pathId, newName);

        if (success) {
          result.put("success", true);
          result.put("code", 200);
        } else {
          result.put("success", false);
          result.put("code", 404);
          result.put("msg", "file not found");
        }
        return result.toString();

      } catch (IllegalArgumentException e) {
        result.put("success", false);
        result.put("code", 409);
        result.put("msg", "destination is already exist");
        return result.toString();
      }


    } catch (Throwable t) {
      try {
        result.put("success", false);
        result.put("code", 500);
        result.put("msg", t.getMessage());
      } catch (JSONException e2) {}
      return result.toString();
    }

  }

  @GET
  @Path("/deleted")
  @Produces({ APPLICATION_JSON })
  public String doGetDeletedFiles(@QueryParam( "all" ) @DefaultValue ("false") Boolean all) {

    try {

      // 得到所有回收站列表
      List<RepositoryFileDto> files = fileService.doGetDeletedFiles();

      // all defaults to false, so normally only the caller's own deletions are listed. A null all,
      // possible only on a direct call, fails Boolean.FALSE.equals and lists everything.
      List<RepositoryFileDto> filesNew = null;

      // 是否显示全部对象
      if (Boolean.FALSE.equals(all)) {

        filesNew = new ArrayList<RepositoryFileDto>();

        // The session user name is compared with the recorded deleter ignoring case; for example
        // "Admin" matches "admin".
        String user = PentahoSessionHolder.getSession().getName();

        for (RepositoryFileDto file : files) {

          // 获取删除者信息
          String deletedBy = fileService.doGetDeletedBy(file);

          // A file with no recorded deleter fails this comparison and is hidden from the per-user
          // view.
          if (user.equalsIgnoreCase(deletedBy)) {
            filesNew.add(file);
          }
        }
      } else {
        filesNew = files;
      }

      return JacksonUtil.toJson(filesNew);

    } catch (Exception e) {

      JSONObject result = new JSONObject();

      try {
        result.put("success", false);
        result.put("msg", e.getMessage());
      } catch (JSONException e2) {}
      return result.toString();
    }

  }

  /**
   * Delete a file or folder from the BI repository, recording the current user as the deleter first.
   *
   * @param params id of the object to delete
   * @return JSON object with a success flag
   */
  @PUT
  @Path( "/delete" )
  @Consumes( { "*/*" } )
  @Produces({ APPLICATION_JSON })
  public String doDeleteFiles(String params) {

    JSONObject result = new JSONObject();

    try {

      // The body is a single file id.
      org.pentaho.platform.api.repository2.unified.RepositoryFile file = fileService.getFileById(params);

      // An id that resolves to no file still reports success true, with nothing deleted.
      if (file != null) {

        try {
          // The deleter is recorded against the file's current path before the file is moved to
          // the recycle bin; a failure here is ignored so the delete still happens. The /deleted
          // per-user filter reads this record.
          fileService.doSetDeletedBy(file.getPath());
        } catch (Exception e) {}

        fileService.doDeleteFiles(params);
      }

      result.put("success", true);
      return result.toString();

    } catch (Throwable t) {
      try {
        result.put("success", false);
        result.put("msg", t.getMessage());
      } catch (JSONException e2) {}
      return result.toString();
    }
  }

  @PUT
  @Path( "/deletepermanent" )
  @Consumes( { "*/*" } )
  @Produces({ APPLICATION_JSON })
  public String doDeleteFilesPermanent(String params) {

    JSONObject result = new JSONObject();

    try {
      // The body is passed to the service unchanged, and any Throwable becomes success false with
      // its message.
      fileService.doDeleteFilesPermanent(params);

      result.put("success", true);
      return result.toString();

    } catch (Throwable t) {
      t.printStackTrace();
      try {
        result.put("success", false);
        result.put("msg", t.getMessage());
      } catch (JSONException e2) {}
      return result.toString();
    }
  }

  @GET
  @Path( "/localeProperties" )
  @Produces({ "application/xml", APPLICATION_JSON })
  public String doGetLocaleProperties(
      @QueryParam( "pathId" ) String pathId,
      @QueryParam( "locale" ) String locale) {

    JSONObject result = new JSONObject();

    // An empty locale falls back to the platform's current locale from LocaleHelper. The locale
    // actually used is echoed under "locale".
    if (StringUtils.isEmpty(locale)) {
      locale = LocaleHelper.getLocale().toString();
    }

    try {

      result.put("locale", locale);

      // An error from the lookup leaves locale in the body alongside success false.
      List<StringKeyStringValueDto> list = fileService.doGetLocaleProperties(pathId, locale);

      try {
        result.put("success", true);
        result.put("data", JacksonUtil.toJsonArray(list));
      } catch (JSONException e) {}


    } catch (Exception e) {
      try {
        result.put("success", false);
        result.put("msg", e.getMessage());
      } catch (JSONException e2) {}
    }

    return result.toString();
  }

  @PUT
  @Path( "/localeProperties" )
  @Produces({ APPLICATION_JSON })
  public String doSetLocaleProperties(
      @QueryParam( "pathId" ) String pathId,
      @QueryParam( "locale" ) String locale,
      List<StringKeyStringValueDto> properties) {

    JSONObject result = new JSONObject();

    // The same fallback applies as for reading, so a write without a locale targets the current
    // locale.
    if (StringUtils.isEmpty(locale)) {
      locale = LocaleHelper.getLocale().toString();
    }

    try {

      result.put("locale", locale);

      // The properties list from the body is stored for pathId under the resolved locale.
      fileService.doSetLocaleProperties(pathId, locale, properties);
      result.put("success", true);

      return result.toString();

    } catch (Throwable t) {
      t.printStackTrace();
      try {
        result.put("success", false);
        result.put("msg", t.getMessage());
      } catch (JSONException e2) {}
      return result.toString();
    }

  }

  protected Response buildZipOkResponse( DownloadFileWrapper downloadFileWrapper ) {
    // Streams the wrapper's output as application/zip, with the wrapper's attachment value as
    // Content-Disposition. Both download endpoints use this on success, and no content-length is
    // set.
    return Response
        .ok( downloadFileWrapper.getOutputStream(), "application/zip; charset=UTF-8" )
        .header( "Content-Disposition", downloadFileWrapper.getAttachment())
        .build();
  }

  /**
   * Validates the file owner and ACE recipients: they must not be blank and must not contain
   * characters that are invalid in a security principal. The repository admin owner is always accepted.
   *
   * @param acl acl object
   * @return True if owner/recipients are valid security principals
   */
  @VisibleForTesting boolean validateUsersAndRoles( RepositoryFileAclDto acl ) {
    // check for owner
    if ( StringUtils.isBlank( acl.getOwner() ) ) {
      // A blank owner fails at once. An owner exactly equal to "pentahoRepoAdmin" passes at once,
      // skipping both its own character check and all recipient checks.
      return false;
    }

    // check for admin
    else if (acl.getOwner().equals("pentahoRepoAdmin")) {
      return true;
    }

    // validate owner name
    else if ( !validateSecurityPrincipal( acl.getOwner() ) ) {
      return false;
    }

    // Every ACE recipient must be non-blank and pass validateSecurityPrincipal; the first failure
    // returns false. An ACL with an empty ACE list and a valid owner passes.
    for ( RepositoryFileAclAceDto ace : acl.getAces() ) {

      // check for recipients
      if ( StringUtils.isBlank( ace.getRecipient() ) ) {
        return false;
      }

      // validate user/role
      else if ( !validateSecurityPrincipal( ace.getRecipient() ) ) {
        return false;
      }
    }

    return true;
  }

  /**
   * The pattern matches any string that contains at least one of the characters # , + " \ < or >,
   * anywhere in it.
   */
  private static final Pattern INVALID_SECURITY_PRINCIPAL_PATTERN = Pattern.compile( ".*[#,+\"\\\\<>]+.*" );

  /**
   * Takes in a user/role name and checks for invalid characters for a security principal.
   *
   * @param principal user/roles name
   * @return true if the name contains none of the invalid characters
   */
  @VisibleForTesting boolean validateSecurityPrincipal( String principal ) {
    // matches() must cover the whole string, which the leading and trailing ".*" allow. For
    // example "sales,east" matches and is rejected, while "sales_east" does not match and is
    // accepted. Callers here check for blank values first, so the argument is non-null.
    return !INVALID_SECURITY_PRINCIPAL_PATTERN.matcher( principal ).matches();
  }

}
