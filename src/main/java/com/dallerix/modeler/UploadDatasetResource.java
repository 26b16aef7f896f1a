package com.dallerix.modeler;

import com.dallerix.modeler.datasource.utils.SqlUtil;
import com.dallerix.modeler.datasource.wizard.service.ConnectionServiceException;
import com.dallerix.modeler.datasource.wizard.service.DatasourceServiceException;
import com.dallerix.modeler.datasource.wizard.service.impl.ConnectionServiceImpl;
import com.dallerix.modeler.datasource.wizard.service.impl.MultitableDatasourceService;
import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataParam;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.enunciate.Facet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pentaho.database.model.IDatabaseConnection;
import org.pentaho.di.core.RowMetaAndData;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.row.ValueMeta;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.StringUtils;

/**
 * Web resource for uploading data to a user database.
 * 
 */
@Path("/datafor-modeler/api/dataset")
public class UploadDatasetResource {
  private static final TimeZone TIMEZONE = TimeZone.getTimeZone("GMT+08:00");
  protected static final Log logger = LogFactory.getLog(UploadDatasetResource.class);
  final static String filePath = PentahoSystem.getApplicationContext().getSolutionPath("system" + File.separator + "datasource" + File.separator + "files" + File.separator);
  private static final String UPLOADCONN = "datafor_repository";
  private static final String[] COLUMNS = new String[] { "id", "dbconn", "schema", "file_name", "dataset", "config", "batch", "status", "lock", "create_time", "create_by", "error_msg", "count" };
  private static final String TABLE_NAME_UPLOAD_FILE_LOG = "dataset_file";
  
  private void saveFileOnServer(FileInfo fileInfo) throws IOException {
    File file = resolveStoredFile(fileInfo.batch,fileInfo.fileName);
    file.createNewFile();
    OutputStream outStream = new FileOutputStream(file);
    outStream.write(fileInfo.getBytes());
    outStream.close();
  }
  
  private void deleteFileOnServer(String batch,String fileName){
    File file;
    try {
      file = resolveStoredFile(batch,fileName);
    } catch (IOException e) {
      return;
    }
    file.delete();
  }
  
  private static File resolveStoredFile(String batch,String fileName) throws IOException {
    File base = new File(filePath).getCanonicalFile();
    File file = new File(transFilePath(batch,fileName)).getCanonicalFile();
    if (file.equals(base) || !file.toPath().startsWith(base.toPath())) {
      throw new IOException("invalid file name: " + fileName);
    }
    return file;
  }
  
  private FileInfo fetchFileOnServer(String fileName,String batch) throws IOException {
    // a file that an upload log names is read with the rights on that log's dataset
    JSONArray logs = queryUploadFileLog(null,null,null,null,null,0);
    for (int i = 0; i < logs.length(); i++) {
      JSONObject log = logs.optJSONObject(i);
      if (log.optString("batch").equals(batch) && log.optString("file_name").equals(fileName)
          && !ConnectionServiceImpl.canManage(log.optString("dataset"))) {
        throw new IOException("no auth to read " + fileName);
      }
    }
    InputStream initialStream = new FileInputStream(
        resolveStoredFile(batch,fileName));
    byte[] buffer = new byte[initialStream.available()];
    initialStream.read(buffer);
    initialStream.close();
    return new FileInfo(fileName,batch,buffer);
  }
  
  /**
   * file info
   */
  private static class FileInfo{
    private String fileName;
    private String batch;
    private byte[] bytes;
    
    public FileInfo(String fileName,String batch,byte[] bytes){
      this.fileName = fileName;
      this.batch = batch;
      this.bytes = bytes;
    }

    public String getFileName() {
      return fileName;
    }

    public String getBatch() {
      return batch;
    }

    public byte[] getBytes() {
      return bytes;
    }
  }

  /**
   * Analyzes an uploaded file, or a file already stored on the server for the batch,
   * and returns the analysis result of the row reader. A newly uploaded file is stored
   * on the server.
   * 
   * <p>Example Request:<br>
   * POST api/dataset/analysisFile
   * 
   * @param config
   *          analysis configuration as JSON; ignored if it cannot be parsed
   * @param batch
   *          batch of the upload, required
   * @param size
   *          number of rows to analyze
   * @param cacheFileName
   *          name of a file already stored for the batch; if given, no upload is needed
   * @param uploadedInputStream
   *          input stream of uploaded file
   * @param fileDetail
   *          detail of uploaded file
   * @throws JSONException 
   * @return Json of the analysis result with the "fullFilename" added,<br>
   *    or on error:<br>
   *            success       Boolean   | false
   *            msg           String    | error message
   *            code          Integer   | 400
   */
  @POST
  @Path("/analysisFile")
  @Consumes({MediaType.MULTIPART_FORM_DATA})
  @Produces({MediaType.APPLICATION_JSON})
  @Facet(name = "Unsupported")
  public String analysisFile(
      @FormDataParam("config") String config,
      @FormDataParam("batch") String batch,  
      @FormDataParam("size")  @DefaultValue("100") Integer size,
      @FormDataParam("fileName") String cacheFileName,
      @FormDataParam("file") InputStream uploadedInputStream,
      @FormDataParam("file") FormDataContentDisposition fileDetail) throws JSONException {
    
    JSONObject json = new JSONObject();
    if (batch == null){
      json.put("success", false);
      json.put("msg", "batch cannot be null");
      json.put("code", 400);
      return json.toString();
    }
    
    byte[] inputData;
    String fullFilename; 
    
    if (cacheFileName != null && !"".equals(cacheFileName)){
      fullFilename = cacheFileName;
      try {
        inputData = fetchFileOnServer(fullFilename,batch).getBytes();
      } catch (Exception e) {
        json.put("success", false);
        json.put("msg", "file not found");
        json.put("code", 400);
        return json.toString();
      }
    } else {
      if (fileDetail == null){
        json.put("success", false);
        json.put("msg", "file cannot be null");
        json.put("code", 400);
        return json.toString();
      }
      fullFilename = fileDetail.getFileName();
      try {
        fullFilename = new String(fullFilename.getBytes("iso-8859-1"), "UTF-8");
      } catch (Exception ex) {
      }
      int dotIndex = fullFilename.lastIndexOf(".");
      if (dotIndex < 0) {
        json.put("success", false);
        json.put("msg", "invalid filename must ended with .csv .txt .xls .xlsx");
        json.put("code", 400);
        return json.toString();
      }
      try {
        inputData = IOUtils.toByteArray(uploadedInputStream);
      } catch (Exception ex) {
        json.put("success", false);
        json.put("msg", "invalid file");
        json.put("code", 400);
        return json.toString();
      }
      
      FileInfo fileInfo = new FileInfo(fullFilename,batch,inputData);
      
      try {
        saveFileOnServer(fileInfo);
      } catch (IOException e) {
        json.put("success", false);
        json.put("msg", "invalid file:" + e.getMessage());
        json.put("code", 400);
        return json.toString();
      }
    }    
    
    JSONObject configs = new JSONObject();
    try{
      configs = new JSONObject(config);
    }catch(Exception e){
    }
  
    try {
      UploadRowReader rowReader = new UploadRowReader(inputData, fullFilename, configs,size);
      json = rowReader.analysis();
      json.put("fullFilename", fullFilename);
    } catch (Exception e) {
      json.put("success", false);
      json.put("msg", "invalid file:" + e.getMessage());
      json.put("code", 400);
      return json.toString();
    }
    return json.toString();
  }
  
  /**
   * builds the path of a stored upload file
   * 
   * @param batch
   * batch of upload file; formatted as yyyyMMddHHmmss if it is a number of milliseconds,
   * otherwise used as it is
   * @param rawFileName
   * raw file name
   * @return path under the upload files directory,
   * filename consist of batch and raw file name
   */
  private static String transFilePath(String batch,String rawFileName){
    try{
      batch = DateFormatUtils.format(Long.parseLong(batch), "yyyyMMddHHmmss", TIMEZONE);
    }catch(Exception e){
    }
    return filePath + batch + "_" + rawFileName;
  }
  
  /**
   * Upload a CSV or an Excel File to a dataset. A dataset configuration is required.
   * The schema and the connection of the dataset are created if they do not exist,
   * and the data is loaded in the background.
   * 
   * <p>Example Request:<br>
   * POST api/dataset/uploadFile
   * 
   * @param connection
   * name of the connection the dataset schema is created in
   * @param dataset dataset name, used as the schema name
   * @param config upload configuration as JSON
   * @param timezone time zone added to a newly created dataset connection
   * @param locale locale used when loading the data
   * @param batch batch of the upload, required
   * @param cacheFileName name of a file already stored for the batch
   * @param uploadedInputStream
   * @param fileDetail
   * @return result info.
   * <br> if successful,will return code 200 with "data is loading".
   * <br> if a field or the file is invalid, return a 400 code and info
   * <br> if the dataset cannot be written, return a 403 code and info
   * <br> if a connection error occurs, return a 500 code and info
   */
  @POST
  @Path("/uploadFile")
  @Consumes({MediaType.MULTIPART_FORM_DATA})
  @Produces({MediaType.APPLICATION_JSON})
  @Facet(name = "Unsupported")
  public String uploadFile(
      @FormDataParam("connection") @DefaultValue(UPLOADCONN) String connection,
      @FormDataParam("dataset") String dataset,  
      @FormDataParam("config") String config,
      @FormDataParam("timezone") String timezone,
      @FormDataParam("locale") String locale,
      @FormDataParam("batch") String batch,
      @FormDataParam("fileName") String cacheFileName,
      @FormDataParam("file") InputStream uploadedInputStream,
      @FormDataParam("file") FormDataContentDisposition fileDetail) throws JSONException {
    JSONObject json = new JSONObject();
    
    if (batch == null){
      json.put("success", false);
      json.put("msg", "batch cannot be null");
      json.put("code", 400);
      return json.toString();
    }
    
    if (dataset == null){
      json.put("success", false);
      json.put("msg", "dataset cannot be null");
      json.put("code", 400);
      return json.toString();
    }
    
    dataset = dataset.trim();
    String schema = dataset;
    byte[] inputData;
    String fullFilename;
    
    if (cacheFileName != null && !"".equals(cacheFileName)){
      fullFilename = cacheFileName;
      try {
        inputData = fetchFileOnServer(fullFilename,batch).getBytes();
      } catch (Exception e) {
        json.put("success", false);
        json.put("msg", "file not found");
        json.put("code", 400);
        return json.toString();
      }
    } else {
      if (fileDetail == null){
        json.put("success", false);
        json.put("msg", "file cannot be null");
        json.put("code", 400);
        return json.toString();
      }
      fullFilename = fileDetail.getFileName();
      try {
        fullFilename = new String(fullFilename.getBytes("iso-8859-1"), "UTF-8");
      } catch (Exception e) {
      }
      int dotIndex = fullFilename.lastIndexOf(".");
      if (dotIndex < 0) {
        json.put("success", false);
        json.put("msg", "invalid filename must ended with .csv .txt .xls .xlsx");
        json.put("code", 400);
        return json.toString();
      }
      try {
        inputData = IOUtils.toByteArray(uploadedInputStream);
      } catch (Exception ex) {
        json.put("success", false);
        json.put("msg", "invalid file");
        json.put("code", 400);
        return json.toString();
      }
      FileInfo fileInfo = new FileInfo(fullFilename,batch,inputData);
      try {
        saveFileOnServer(fileInfo);
      } catch (IOException e) {
        json.put("success", false);
        json.put("msg", "invalid file:" + e.getMessage());
        json.put("code", 400);
        return json.toString();
      }
    }
  
    JSONObject configs;
    try {
      configs = new JSONObject(config);
    } catch (Exception e) {
      json.put("success", false);
      json.put("msg", "invalid config");
      json.put("code", 400);
      return json.toString();
    }
   
    ConnectionServiceImpl connectionServiceImpl = new ConnectionServiceImpl();
    if (!connectionServiceImpl.canWrite(dataset)){
      json.put("code", Response.Status.FORBIDDEN.getStatusCode());
      json.put("msg", "no auth to write");
      json.put("success", true);
      return json.toString();
    }
    
    // try to create a schema
    try{
      IDatabaseConnection conn = connectionServiceImpl.getConnectionByName(connection);
      MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
      DatabaseMeta databaseMeta = multitableDatasourceService.getDatabaseMeta(conn);
      multitableDatasourceService.execSql("CREATE SCHEMA IF NOT EXISTS "+databaseMeta.quoteField(schema)+"",conn);
    }catch(Exception e){
      json.put("success", false);
      json.put("msg", e.getMessage());
      json.put("code", 500);
      return json.toString();
    }

    // create the dataset connection, if it exists, do nothing
    try{
      createConnection(connection, dataset, timezone, locale);
    }catch(Exception e){
      json.put("success", false);
      json.put("msg", "cannot create connection "+dataset+":"+e.getMessage());
      json.put("code", Response.Status.FORBIDDEN.getStatusCode());
      return json.toString();
    }
    
    // insert a upload file log
    String id = UUID.randomUUID().toString().replaceAll("-", "");
    insertUploadFileLog(connection,schema,dataset,fullFilename,config,batch,id);
    
    UploadDatasetResource service = this;    
    IDatabaseConnection datasetConn;
    DatabaseMeta datasetDatabaseMeta;
    try{
      datasetConn = connectionServiceImpl.getConnectionByName(dataset);
      MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
      datasetDatabaseMeta = multitableDatasourceService.getDatabaseMeta(datasetConn);
    }catch(Exception e){
      json.put("success", false);
      json.put("msg", e.getMessage());
      json.put("code", 500);
      return json.toString();
    }
    // load the data in the background
    try{
      String finalFullFilename = fullFilename;
      new Thread(){
      public void run() {
        UploadRowReader rowReader = new UploadRowReader(datasetConn,datasetDatabaseMeta,schema,finalFullFilename, batch,configs, inputData, service,timezone,locale);
        rowReader.process();
        }
      }.start();
    }catch(Exception e){
      json.put("success", false);
      json.put("msg", "cannot create connection "+dataset+":"+e.getMessage());
      json.put("code", Response.Status.FORBIDDEN.getStatusCode());
      return json.toString();
    }
    
    json.put("success", true);
    json.put("code", 200);
    json.put("msg", "data is loading ,please check later");
    return json.toString();
  }
  
  
    /**
     * download a stored upload file
     * 
     * @param fileName real fileName
     * @param batch Batch Number
     * @return Response with the file; the file name is URL encoded as UTF-8 if possible.
     * If the file is not found or may not be read, an "info.txt" with a not found message is returned
     */
    @GET
    @Path("/download")
    @Produces(MediaType.WILDCARD)
    public Response download(
          @QueryParam("batch") String batch,
          @QueryParam("fileName") String fileName) {
    byte[] doc;
    try {
      doc = fetchFileOnServer(fileName, batch).getBytes();
      try {
        fileName = URLEncoder.encode(fileName, "UTF-8");
      } catch (Exception e) {
      }
    } catch (IOException e) {
      doc = (fileName + " not found").getBytes();
      fileName = "info.txt";
    }
    return Response.ok(doc, MediaType.APPLICATION_OCTET_STREAM)
        .header("content-disposition","attachment; filename = " + fileName)
        .header("content-length", doc.length)
        .build();
  }
  
  /**
   * query uploaded file logs
   * 
   * @param dataset dataset name,should be the same as the name request to upload file<br>
   * @param begin (optional) begin of create time<br>
   * @param end  (optional) end of create time<br>
   * @return Json will be built as below<br>
   *              <br>
   *                      success:true,<br>
   *                      code:200,<br>
   *                      data:[ upload logs ]<br>
   *              
   * @throws JSONException 
   */
  @GET
  @Produces({MediaType.APPLICATION_JSON})
  @Path("/queryFileList")
  public String queryFileList(
      @QueryParam("dataset") String dataset, 
      @QueryParam("begin") String begin, 
      @QueryParam("end") String end) throws JSONException {
    JSONObject object = new JSONObject();
    JSONArray data;
    try {
      data = queryUploadFileLog(null,dataset,begin,end,null,0);
    } catch (Exception ex) {
      object.put("success", false);
      object.put("code", 500);
      object.put("msg", ex.getMessage());
      return object.toString();
    }
    object.put("success", true);
    object.put("code", 200);
    object.put("data", data);
    return object.toString();
  }
  
  /**
   * Delete an existing dataset with its schema, stored files, upload logs and connection.
   * 
   * <p>Example Request:<br>
   * POST api/dataset/deleteDataset
   * 
   * @param dataset dataset name you want to delete
   * @return Json will be built as below<br>
   *              <br>
   *                      success:true,<br>
   *                      code:200
   *      
   * @throws JSONException 
   */
  @POST
  @Produces({MediaType.APPLICATION_JSON})
  @Path("/deleteDataset")
  public String deleteDataset(
      @FormParam("dataset") String dataset) throws JSONException {
    
    JSONObject object = new JSONObject();
    
    if (dataset == null){
      object.put("code", Response.Status.BAD_REQUEST.getStatusCode());
      object.put("msg", "dataset cannot be null");
      object.put("success", false);
      return object.toString();
    }
    
    ConnectionServiceImpl connectionServiceImpl = new ConnectionServiceImpl();
    if (!connectionServiceImpl.canDelete(dataset)){
      object.put("code", Response.Status.FORBIDDEN.getStatusCode());
      object.put("msg", "no auth to delete");
      object.put("success", true);
      return object.toString();
    }
    
    try{
      IDatabaseConnection sysconn = ConnectionServiceImpl.fetchConfigConnection();
      MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
      DatabaseMeta sysDatabaseMeta = multitableDatasourceService.getDatabaseMeta(sysconn);
      
      JSONArray logs = queryUploadFileLog(null,dataset,null,null,null,-1);
     
      int size = logs.length();
      
      if (size == 0){
        // delete dataset
        try{
          
          IDatabaseConnection conn = connectionServiceImpl.getConnectionByName(dataset);
          DatabaseMeta databaseMeta = multitableDatasourceService.getDatabaseMeta(conn);
          
          String sql = "DROP SCHEMA IF EXISTS "+databaseMeta.quoteField(dataset)+" CASCADE";
          multitableDatasourceService.execSql(sql,conn);
          
          connectionServiceImpl.deleteConnection(dataset);
          
        }catch(Exception e){
        }
        
        object.put("success", true);
        object.put("code", 200);
        object.put("msg", "no dataset upload log");
        return object.toString();
      }
      
      // delete file on server
      for (int i = 0; i < size; i++) {
        JSONObject piece = logs.optJSONObject(i);
        try{
          String batch = piece.optString("batch");
          String fileName = piece.optString("file_name");
          deleteFileOnServer(batch,fileName);
        }catch(Exception e){
        }
      }

      JSONObject result = logs.optJSONObject(0);
      
      String dbconn = result.get("dbconn").toString();
      String schema = result.get("schema").toString();
  
      // delete dataset
      IDatabaseConnection conn = connectionServiceImpl.getConnectionByName(dbconn);
      DatabaseMeta databaseMeta = multitableDatasourceService.getDatabaseMeta(conn);
      
      String sql = "DROP SCHEMA IF EXISTS "+databaseMeta.quoteField(schema)+" CASCADE";
      multitableDatasourceService.execSql(sql,conn);
      
      // delete records in dataset_file
      String condition = " WHERE dataset="+sysDatabaseMeta.quoteSQLString(dataset);
      multitableDatasourceService.execSql("DELETE FROM "+ sysDatabaseMeta.getQuotedSchemaTableCombination(null, TABLE_NAME_UPLOAD_FILE_LOG) + condition,sysconn);
      
      connectionServiceImpl.deleteConnection(dataset);
      
    }catch(Exception ex){
      object.put("success", false);
      object.put("code", 500);
      object.put("msg", "delete dataset fail:"+ex.getMessage());
      return object.toString();
    }
    
    object.put("success", true);
    object.put("code", 200);
    object.put("msg", "delete success");
    return object.toString();
  }
  
  /**<br>
   * delete an unlocked uploaded file log with its uploaded rows and its stored file.
   * 
   * <p>Example Request:<br>
   * POST api/dataset/deleteFile
   * 
   * @param id the id of the upload log
   * 
   * @return Json will be built as below<br>
   *              <br>
   *                      success:true,<br>
   *                      code:200
   *      
   * @throws JSONException 
   */
  @POST
  @Produces({MediaType.APPLICATION_JSON})
  @Path("/deleteFile")
  public String deleteFile(
      @FormParam("id") String id) throws JSONException {
    JSONObject object = new JSONObject();
    try {
      ConnectionServiceImpl connectionServiceImpl = new ConnectionServiceImpl();
      IDatabaseConnection sysconn = ConnectionServiceImpl.fetchConfigConnection();
      MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
      DatabaseMeta databaseMeta = multitableDatasourceService.getDatabaseMeta(sysconn);
      
      String conditionLog = " WHERE 1=1";
    
      if (StringUtils.isEmpty(id)){
        object.put("code", 410);
        object.put("msg", "id cannot be null");
        object.put("success", false);
        return object.toString();
      }else {
        conditionLog += " AND "+databaseMeta.quoteField("id")+"="+databaseMeta.quoteSQLString(id);
      }
      // find lock mark
      JSONArray logs = queryUploadFileLog(id, null, null, null, null, 1); 
      if (logs.length() < 1){
        object.put("code", 200);
        object.put("msg", "not found log");
        object.put("success", true);
        return object.toString();
      }
      
      JSONObject result = logs.optJSONObject(0);
      String lock = result.optString("lock");
      if ("1".equals(lock)){
        object.put("code", Response.Status.NOT_MODIFIED.getStatusCode());
        object.put("msg", "lock data");
        object.put("success", true);
        return object.toString();
      }
      
      // check authority to delete
      String dataset = result.optString("dataset");
      if (!connectionServiceImpl.canDelete(dataset)){
        object.put("code", Response.Status.FORBIDDEN.getStatusCode());
        object.put("msg", "no auth to delete");
        object.put("success", true);
        return object.toString();
      }
      String database = result.optString("dbconn");
      String schema = result.optString("schema");
      String batch = result.optString("batch");
      String count = result.optString("count");
      String fileName = result.optString("file_name");    
      
      try{
        IDatabaseConnection dbconn = connectionServiceImpl.getConnectionByName(database);
        DatabaseMeta dm = multitableDatasourceService.getDatabaseMeta(dbconn);
        // delete uploaded data
        try{
          JSONObject counts = new JSONObject(count);
          Iterator<String> tablesIter = counts.keys();
          while (tablesIter.hasNext()){
            String tableName = tablesIter.next();
            if (counts.optInt(tableName,0) > 0){
              String sql = "DELETE FROM "+databaseMeta.getQuotedSchemaTableCombination(schema, tableName)+
                    " WHERE "+dm.quoteField(UploadRowReader.BATCH_FIELD)+" = "+dm.quoteSQLString(batch);
              multitableDatasourceService.execSql(sql,dbconn);
            }
          }
        }catch(JSONException ex){
        }
      }catch(Exception ex){
        throw ex;
      }
      
      // delete the stored file
      try{    
        deleteFileOnServer(batch,fileName);
      }catch(Exception e){
        e.printStackTrace();
      }
      
      multitableDatasourceService.execSql("DELETE FROM "+ databaseMeta.getQuotedSchemaTableCombination(null, TABLE_NAME_UPLOAD_FILE_LOG) + conditionLog,sysconn);
      
    } catch (Exception ex) {
      object.put("code", 500);
      object.put("msg", "delete data fail:" + ex.getMessage());
      object.put("success", false);
      return object.toString();
    }
    object.put("code", 200);
    object.put("msg", "delete success");
    object.put("success", true);
    return object.toString();
  }
  
  /**<br>
   * update lock status of uploaded file logs.<br>
   * <p>Example Request:<br>
   * POST api/dataset/updateFileLock
   * 
   * @param lock lock mark
   * @param records JSON array of records with "batch" and "dataset"
   * 
   * @return Json will be built as below<br>
   *              <br>
   *                      success:true,<br>
   *                      code:200
   *      
   * @throws JSONException 
   */
  @POST
  @Produces({MediaType.APPLICATION_JSON})
  @Path("/updateFileLock")
  public String UpdateUploadFileLogLock(
      @FormParam("lock") String lock,
      @FormParam("records") String records) throws JSONException {
    JSONObject object = new JSONObject();
    try{
      JSONArray arrays = new JSONArray(records);
      int size = arrays.length();
      new ConnectionServiceImpl();
      for (int i = 0; i < size; i++) {
        String batch = arrays.optJSONObject(i).optString("batch");
        String dataset = arrays.optJSONObject(i).optString("dataset");
        if (!ConnectionServiceImpl.canManage(dataset)){
          object.put("code", Response.Status.FORBIDDEN.getStatusCode());
          object.put("success", false);
          object.put("msg", "no auth to manage "+dataset);
          return object.toString();
        }
        updateFileLogStatus(batch, dataset, null, null, null, lock);
      }
    }catch(Exception ex){
      object.put("code", 500);
      object.put("success", false);
      object.put("msg", "fail:"+ex.getMessage());
      return object.toString();
    }
    object.put("code", 200);
    object.put("success", true);
    return object.toString();
  }
  
  /**
   * request to get rows of an uploaded table.<br>
   * 
   * <p>Example Request:<br>
   * POST api/dataset/preview
   * 
   * @param dataset datafor dataset name(schema)
   * @param table table name in the dataset schema
   * @param start start row's num
   * @param limit preview row num
   * @param batch (optional) batch of uploaded file
   * 
   * @return Json of sql execute results,
   *   or on error:<br>
   *      success    false<br>
   *      code       500<br>
   *      msg        details of error messege
   * @throws JSONException 
   */
  @POST
  @Produces({MediaType.APPLICATION_JSON})
  @Path("/preview")
  public String preview(
      @FormParam("dataset") String dataset, 
      @FormParam("table") String table, 
      @FormParam("batch") String batch, 
      @FormParam("start") @DefaultValue("0") Integer start, 
      @FormParam("limit") @DefaultValue("50") Integer limit) throws JSONException {
    JSONObject result = new JSONObject();
    if (!ConnectionServiceImpl.canManage(dataset)){
      result.put("code", Response.Status.FORBIDDEN.getStatusCode());
      result.put("success", false);
      result.put("msg", "no auth to manage "+dataset);
      return result.toString();
    }
    try {
      ConnectionServiceImpl connectionServiceImpl = new ConnectionServiceImpl();
      IDatabaseConnection connection = connectionServiceImpl.getConnectionByName(dataset);
      MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
      DatabaseMeta databaseMeta = multitableDatasourceService.getDatabaseMeta(connection);
      String sql = "select * from " + databaseMeta.getQuotedSchemaTableCombination(dataset, table);
      if (!StringUtils.isEmpty(batch)){
        sql = sql + " where "+databaseMeta.quoteField(UploadRowReader.BATCH_FIELD)+"="+databaseMeta.quoteSQLString(batch);
      }
      result = multitableDatasourceService.getSqlResultOptimize(sql, connection, start, limit);
    } catch (Exception ex) {
      result.put("success", false);
      result.put("code", 500);
      result.put("msg", ex.getMessage());
      return result.toString();
    }
    return result.toString();
  }

  /**
   * query Uploaded File Log; only the given (non null) conditions are applied
   * 
   * @param id id of the upload log<br>
   * @param dataset dataset name,should be the same as the name request to upload file<br>
   * @param begin begin of create time<br>
   * @param end  end of create time<br>
   * @param lockRecord if false, only logs created by the current user<br>
   * @param limit maximum number of rows; above 1 the rows are ordered by create time descending<br>
   * @return logs as JSON objects; "count" and "config" are parsed as JSON,
   * timestamps are returned as milliseconds
   *
   */
  private JSONArray queryUploadFileLog(String id, String dataset, String begin, String end, Boolean lockRecord, int limit) {
    
    JSONArray result = new JSONArray();
    
    try{
      IDatabaseConnection connection = ConnectionServiceImpl.fetchConfigConnection();
      MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
      DatabaseMeta databaseMeta = multitableDatasourceService.getDatabaseMeta(connection);
      String condition = " WHERE 1=1";
      if (id != null){
        condition+=" AND "+databaseMeta.quoteField("id")+ "=" +databaseMeta.quoteSQLString(id);
      }
      if (dataset != null){
        condition+=" AND "+databaseMeta.quoteField("dataset")+ "=" +databaseMeta.quoteSQLString(dataset);
      }
      
      if (begin != null){
        condition+=" AND "+databaseMeta.quoteField("create_time")+ ">=" +databaseMeta.quoteSQLString(begin);
      }
      
      if (end != null){
        condition+=" AND "+databaseMeta.quoteField("create_time")+ "<=" +databaseMeta.quoteSQLString(end);
      }
      
      if (Boolean.FALSE.equals(lockRecord)){
        condition+=" AND "+databaseMeta.quoteField("create_by")+ "=" +databaseMeta.quoteSQLString(SecurityContextHolder.getContext().getAuthentication().getName());
      }
      
      if (limit > 1){
        condition +=" ORDER BY "+databaseMeta.quoteField("create_time")+" DESC";
      }
      
      List<Object[]> rows = multitableDatasourceService.getSqlRows("SELECT "+SqlUtil.concat(COLUMNS,databaseMeta)+" FROM "+ databaseMeta.getQuotedSchemaTableCombination(null, TABLE_NAME_UPLOAD_FILE_LOG) + condition,connection,limit);
      int columnSize = COLUMNS.length;
      for (Object[] row : rows) {
        JSONObject piece = new JSONObject();
        result.put(piece);
        for (int j = 0; j < columnSize; j++) {
          if (row[j] != null){
            String col = COLUMNS[j];
            if ("count".equals(col) || "config".equals(col)){
              piece.put(col, new JSONObject(row[j].toString()));
            } else {
              if (row[j] instanceof Timestamp){
                piece.put(col, ((Timestamp)row[j]).getTime());
              } else {
                piece.put(col, row[j]);
              }
            }
          }
        }
      }
    }catch(Exception ex){
      throw new RuntimeException(ex.getMessage(), ex);
    }
    
    return result;
  }
  
  private void createConnection(String dbconn, String dataset, String timezone, String locale)
      throws ConnectionServiceException {
    ConnectionServiceImpl connectionServiceImpl = new ConnectionServiceImpl();
    if (!connectionServiceImpl.isConnectionExist(dataset)) {
      IDatabaseConnection dbConnection = connectionServiceImpl.getConnectionByName(dbconn);
      
      connectionServiceImpl.prepareUploadDatasetConnection(dbConnection,dataset);
      
      if (timezone != null && !"".equals(timezone)){
        dbConnection.addExtraOption(dbConnection.getDatabaseType()
            .getShortName(), "TimeZone", timezone);
        Map<String, String> order = dbConnection.getExtraOptionsOrder();
        order.put(""+order.keySet().size(), dbConnection.getDatabaseType()
          .getShortName() + "." + "TimeZone");
      }
      
      connectionServiceImpl.addConnection(dbConnection);
    }
  }
  
  private void insertUploadFileLog(String dbconn,String schema,String dataset,String fileName,String config,String batch,String id){
    IDatabaseConnection connection = null;
    try {
      connection = ConnectionServiceImpl.fetchConfigConnection();
      MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
      DatabaseMeta databaseMeta = multitableDatasourceService.getDatabaseMeta(connection);
      Timestamp curTime = new Timestamp(System.currentTimeMillis());
      RowMetaAndData table = new RowMetaAndData();
      table.addValue(new ValueMeta("id", ValueMeta.TYPE_STRING), id);
      table.addValue(new ValueMeta("dbconn", ValueMeta.TYPE_STRING), dbconn);
      table.addValue(new ValueMeta("schema", ValueMeta.TYPE_STRING), schema);
      table.addValue(new ValueMeta("file_name", ValueMeta.TYPE_STRING), fileName);
      table.addValue(new ValueMeta("batch", ValueMeta.TYPE_STRING), batch);
      table.addValue(new ValueMeta("create_time", ValueMeta.TYPE_STRING), curTime);
      table.addValue(new ValueMeta("status", ValueMeta.TYPE_STRING), "3");
      table.addValue(new ValueMeta("lock", ValueMeta.TYPE_STRING), "0");
      table.addValue(new ValueMeta("dataset", ValueMeta.TYPE_STRING), dataset);
      table.addValue(new ValueMeta("create_by", ValueMeta.TYPE_STRING), SecurityContextHolder.getContext().getAuthentication().getName());
      table.addValue(new ValueMeta("config", ValueMeta.TYPE_STRING), config);
      multitableDatasourceService.insertRow(table, databaseMeta.getQuotedSchemaTableCombination(null, TABLE_NAME_UPLOAD_FILE_LOG), connection);
    } catch ( ConnectionServiceException | JSONException e) {
      e.printStackTrace();
    }
  }
  
  public void updateFileLogStatus(String batch,String dataset,String status,String errorMsg,String count,String lock){
    IDatabaseConnection connection = null;
    try {
      connection = ConnectionServiceImpl.fetchConfigConnection();
      MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
      DatabaseMeta databaseMeta = multitableDatasourceService.getDatabaseMeta(connection);
      String sql = "UPDATE "+databaseMeta.getQuotedSchemaTableCombination(null, TABLE_NAME_UPLOAD_FILE_LOG)+" SET status="+(status==null?"status":databaseMeta.quoteSQLString(status));
      if (count!=null){
        sql += ", "+databaseMeta.quoteField("count")+"="+databaseMeta.quoteSQLString(count);
      }
      if (errorMsg!=null){
        sql += ", "+databaseMeta.quoteField("error_msg")+"="+databaseMeta.quoteSQLString(errorMsg);
      }
      if (lock!=null){
        sql += ", "+databaseMeta.quoteField("lock")+"="+databaseMeta.quoteSQLString(lock);
      }
      sql += " WHERE "+databaseMeta.quoteField("batch")+"="+databaseMeta.quoteSQLString(batch)
          +" AND "+databaseMeta.quoteField("dataset")+"="+databaseMeta.quoteSQLString(dataset);
      multitableDatasourceService.execSql(sql, connection);
    } catch ( ConnectionServiceException | DatasourceServiceException e) {
      e.printStackTrace();
    }
  }
  
  public boolean isTableExists(String fullTableName,IDatabaseConnection connection){
    MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
    return multitableDatasourceService.isTableExists(fullTableName, connection);
  }
}
