/*
 * Links analysis schemas to repository files whose metadata lists them. Both endpoints collect the
 * non-folder files matching one filter under the public folder and the caller's home folder. With
 * includeOthers they also gather, while running as system, the files in those same folders that
 * the caller's own view did not return, kept apart as otherFiles. The /connection endpoint groups
 * schema entries by data source name, while /schema takes a schema name or a JSON array of named
 * objects. For each schema, filterSchemas picks out the files whose "schemas" metadata contains
 * its name.
 */
package com.dallerix.modeler;

import com.dallerix.modeler.auth.FileService;
import com.dallerix.modeler.datasource.api.AnalysisService;
import com.dallerix.modeler.datasource.utils.SessionUtils;
import com.dallerix.modeler.file.beans.FileDto;
import com.dallerix.modeler.file.beans.FileTreeDto;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import mondrian.util.JacksonUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pentaho.platform.api.repository2.unified.webservices.RepositoryFileTreeDto;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;

@Path("/datafor-modeler/api/lineage")
public class LineageResource{
	/**
	 * One FileService from FileService.instance() serves every request on this resource.
	 */
	protected FileService fileService = FileService.instance();
	  @GET
	  @Path("/connection")
	  @Produces({"application/json"})
	  public String doGetModels(@QueryParam("connection") String connectionName,@DefaultValue("false") @QueryParam("includeFiles") Boolean includeFiles,
			  @DefaultValue("false") @QueryParam("includeOthers") Boolean includeOthers)    throws JSONException {
		  JSONObject result=new JSONObject();
		  JSONObject schemasByConnection=new JSONObject();
		  JSONArray data=new JSONArray();
		  AnalysisService service=new AnalysisService();
		  // Each entry is expected to carry a dataSource object with a name, plus its own schema
		  // name.
		  JSONArray array=service.getAnalysisDatasourceList(false, null);
		  
		  List<FileDto> files=new ArrayList<FileDto>();
		  List<FileDto> otherFiles=new ArrayList<FileDto>();
		  Set<String> fileIds=new HashSet<String>();
		  Set<String> allFileIds=new HashSet<String>();
		  // Without includeFiles no repository tree is read, and includeOthers has no effect.
		  if(includeFiles)
		  {
			  String filter="*.datafor|FILES";
			  
			  FileTreeDto publicFile = fileService.doGetTreeInner(":public", null, filter, false, true, true,true ,"0|1|2|4",false);
			  FileTreeDto homeFile = fileService.doGetTreeInner(":home:" + PentahoSessionHolder.getSession().getName(), null, filter, false, true, true, true,"0|1|2|4",false);
			  
			  collectFiles(publicFile,fileIds,files);
			  collectFiles(homeFile,fileIds,files);
			  if(includeOthers){
				  try {
					  // files readable as system that are not among the current user's files
					  final FileTreeDto[] allPublicFileArr=new FileTreeDto[1];
					  final FileTreeDto[] allHomeFileArr=new FileTreeDto[1];
					  // The caller's name is read before runAsSystem, so the home path refers to
					  // the requesting user rather than the session in effect inside the callable.
					  final String user=PentahoSessionHolder.getSession().getName();
					  SessionUtils.runAsSystem(new Callable<Void>(){    
	          		  	public Void call() throws Exception{    
	          		  		allPublicFileArr[0] = fileService.doGetTreeInner(":public", null, filter, false, true, false,true ,null,false);
	          		  		allHomeFileArr[0] = fileService.doGetTreeInner(":home:" + user, null, filter, false, true, false, true,null,false);
	          		  		return null;
	          		  	}        
	          		  });
					  FileTreeDto allPublicFile=allPublicFileArr[0];
					  FileTreeDto allHomeFile=allHomeFileArr[0];
					  collectFiles(allPublicFile,allFileIds,otherFiles);
					  collectFiles(allHomeFile,allFileIds,otherFiles);
					  // Removing ids the caller already sees leaves only files reachable as system
					  // but absent from the caller's own view.
					  otherFiles.removeIf(f->{
                  		  return fileIds.contains(f.getId());
                  	  });
				} catch (Exception e) {
					// A failure in the system pass is only printed; the response continues with
					// whatever otherFiles holds, possibly nothing.
					e.printStackTrace();
				}
			  }
		  }
		  
		  for(int i=0;i<array.length();i++){
			  JSONObject piece=array.optJSONObject(i);
			  JSONObject ds=piece.optJSONObject("dataSource");
			  String dsName=ds==null?null:ds.optString("name");
			  if(dsName!=null){
				  // A null or empty connection name keeps every data source; otherwise only an
				  // exact name match is kept.
				  if(!StringUtils.isNotEmpty(connectionName) || connectionName.equals(dsName)){
					  // The first entry seen for a data source creates its group in data, so
					  // groups keep first-appearance order; entries (A,s1),(B,s2),(A,s3) give A
					  // with [s1,s3], then B with [s2].
					  JSONArray schemas=schemasByConnection.optJSONArray(dsName);
					  if(schemas==null){
						  schemas=new JSONArray();
						  schemasByConnection.put(dsName, schemas);
						  JSONObject connPiece=new JSONObject();
						  connPiece.put("name", dsName);
						  connPiece.put("schemas", schemas);
						  data.put(connPiece);
					  }
					  // The entry is the same object later given its files, so files added after
					  // this line still appear in the output.
					  schemas.put(piece);
					  String curSchemaName=piece.optString("name");
					  if(includeFiles){
						  List<FileDto> subFiles=filterSchemas(files, curSchemaName);
						  piece.put("files",JacksonUtil.toJsonArray(subFiles));
						  if(includeOthers){
							  subFiles=filterSchemas(otherFiles,curSchemaName);
							  piece.put("otherFiles",JacksonUtil.toJsonArray(subFiles));
						  }
					  }
				  }
			  }
		  }
		  result.put("data",data);
		  result.put("success",true);
		  return result.toString();
	  }
	  
	  @GET
	  @Path("/schema")
	  @Produces({"application/json"})
	  public String doGetFiles(@QueryParam("schema") String schemaName
			  ,@DefaultValue("false") @QueryParam("includeOthers") Boolean includeOthers)    throws JSONException {
		  JSONObject result=new JSONObject();
		  JSONArray data=new JSONArray();
		  JSONArray array;
		  AnalysisService service=new AnalysisService();
		  // An empty schema parameter means every analysis schema is reported.
		  if(StringUtils.isEmpty(schemaName)){
			  array=service.getAnalysisDatasourceList(false, null);
		  }
		  else{
			  try {
				// A JSON array of objects with a name key is used as given; any other text becomes
				// one schema, so "sales" turns into [{"name":"sales"}].
				array = new JSONArray(schemaName);
			} catch (Exception e) {
				array=new JSONArray();
				JSONObject jsonObject=new JSONObject();
				array.put(jsonObject);
				jsonObject.put("name", schemaName);
			}
		  }
		  
		  List<FileDto> files=new ArrayList<FileDto>();
		  List<FileDto> otherFiles=new ArrayList<FileDto>();
		  Set<String> fileIds=new HashSet<String>();
		  Set<String> allFileIds=new HashSet<String>();
		  String filter="*.datafor|FILES";
		  FileTreeDto publicFile = fileService.doGetTreeInner(":public", null, filter, false, true, true,true,"0|1|2|4", false);
		  FileTreeDto homeFile = fileService.doGetTreeInner(":home:" + PentahoSessionHolder.getSession().getName(), null, filter, false, true, true, true,"0|1|2|4", false);
		  collectFiles(publicFile,fileIds,files);
		  collectFiles(homeFile,fileIds,files);
		  // Unlike /connection, files are always collected here; only the system pass depends on
		  // includeOthers.
		  if(includeOthers){
			  try {
				  // files readable as system that are not among the current user's files
				  final FileTreeDto[] allPublicFileArr=new FileTreeDto[1];
				  final FileTreeDto[] allHomeFileArr=new FileTreeDto[1];
				  final String user=PentahoSessionHolder.getSession().getName();
				  SessionUtils.runAsSystem(new Callable<Void>(){    
      		  	public Void call() throws Exception{    
      		  		allPublicFileArr[0] = fileService.doGetTreeInner(":public", null, filter, false, true, false,true,null, false);
      		  		allHomeFileArr[0] = fileService.doGetTreeInner(":home:" + user, null, filter, false, true, false, true,null,false);
      		  		return null;
      		  	}        
      		  });
				  FileTreeDto allPublicFile=allPublicFileArr[0];
				  FileTreeDto allHomeFile=allHomeFileArr[0];
				  collectFiles(allPublicFile,allFileIds,otherFiles);
				  collectFiles(allHomeFile,allFileIds,otherFiles);
				  otherFiles.removeIf(f->{
                  		  return fileIds.contains(f.getId());
                  	  });
			} catch (Exception e) {
				e.printStackTrace();
			}
		  }
		  for(int i=0;i<array.length();i++){
			  JSONObject piece=new JSONObject();
			  String curSchemaName=array.optJSONObject(i).optString("name");
			  piece.put("schema", curSchemaName);
			  data.put(piece);
			  List<FileDto> subFiles=filterSchemas(files, curSchemaName);
			  piece.put("files", JacksonUtil.toJsonArray(subFiles));
			  if(includeOthers){
				  subFiles=filterSchemas(otherFiles,curSchemaName);
				  piece.put("otherFiles",JacksonUtil.toJsonArray(subFiles));
			  }
		  }
		  result.put("data",data);
		  result.put("success",true);
		  return result.toString();
	  }
	  
	  /**
	   * Matches a schema name exactly against each element of a file's "schemas" metadata, parsed
	   * as a JSON array; a file listing several schemas appears under each of them, and metadata
	   * that does not parse skips that file.
	   */
	  private List<FileDto> filterSchemas(List<FileDto> files,String schema){
		  List<FileDto> result=new ArrayList<FileDto>();
		  if(files!=null){
			  for(FileDto pieceFile:files){
				  boolean useModel=false;
				  Map<String, String> metadataMap = pieceFile.getMetadataMap();
				  String schemas=metadataMap.get("schemas");
				  if(schemas!=null){
					  try
					  {
						  JSONArray schemaArr=new JSONArray(schemas);
						  for(int i=0;i<schemaArr.length();i++)
						  {
							  if(schema.equals(schemaArr.optString(i))){
								  useModel=true;
								  break;
							  }
						  }
					  }
					  catch(Exception e)
					  {
						  
					  }
				  }
				  if(useModel){
					  result.add(pieceFile);
				  }
			  }
		  }
		  return result;
	  }
	  
	  /**
	   * Walks the tree depth-first, adding each non-folder file to files and its id to fileIds;
	   * files is a list, so a file reached twice is added twice, while fileIds holds each id once.
	   */
	  public void collectFiles(FileTreeDto tree,Set<String> fileIds,List<FileDto> files){
		  if(tree!=null){
			  List<RepositoryFileTreeDto> children=tree.getChildren();
			  if(children!=null && children.size()>0)
			  {
				  for(RepositoryFileTreeDto piece:children)
				  {
					  FileDto pieceFile=(FileDto)piece.getFile();
					  if(!pieceFile.isFolder()){
						  files.add(pieceFile);
						  fileIds.add(pieceFile.getId());
					  }
					  // Recursion runs for every child, folders and files alike, and relies on
					  // each child also being a FileTreeDto.
					  collectFiles((FileTreeDto)piece,fileIds,files);
				  }
			  }
		  }
	  }
}
