/*
 * Exposes REST endpoints that manage JDBC driver records in the driver_manager table of the
 * configuration database, together with the driver jar files kept on disk under the solution's
 * system/datasource/drivers directory, one subfolder per record. The update endpoint saves
 * uploaded jars into that subfolder, may load the driver class from them to read its version, then
 * inserts or updates the row; remove and delete drop jar files and adjust or delete the row;
 * type/use moves the per-type default flag (typeuse) from one record to another. All row reads go
 * through innerQuery or innerQueryDefault, and fetchOne and fetchDefault keep their results in a
 * static synchronized CACHE keyed by record id or by typeUseKey(type), so endpoints that change or
 * delete an existing row remove the matching cache entries. Mutating endpoints first check
 * SessionUtils.canAdminister and report failures as a JSON body with success, msg and code fields
 * rather than through the HTTP status.
 */
package com.dallerix.modeler;

import com.dallerix.modeler.datasource.utils.SessionUtils;
import com.dallerix.modeler.datasource.utils.SqlUtil;
import com.dallerix.modeler.datasource.wizard.service.impl.ConnectionServiceImpl;
import com.dallerix.modeler.datasource.wizard.service.impl.MultitableDatasourceService;
import com.sun.jersey.core.header.ContentDisposition;
import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.BodyPart;
import com.sun.jersey.multipart.FormDataBodyPart;
import com.sun.jersey.multipart.FormDataParam;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.sql.Driver;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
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
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.engine.security.SecurityHelper;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

@Path( "/datafor-modeler/api/drivermanager" )
public class DriverManagerResource {

  /**
   * Shared by all requests and by static callers of fetchOne and fetchDefault; keys are either a
   * record id or typeUseKey(type), values are column-name to string maps. Nothing here expires
   * entries, so they live until an endpoint calls remove or addOne replaces them.
   */
  private static Map<String, Map<String, String>> CACHE = Collections.synchronizedMap( new HashMap<String, Map<String, String>>() );
  protected static final Log logger = LogFactory.getLog( DriverManagerResource.class );

  /**
   * Resolved once when the class loads; the path ends with a separator, so transFilePath can
   * append a folder name directly, and isInsideBase compares every resolved path against its
   * canonical form.
   */
  final static String filePath =
      PentahoSystem.getApplicationContext().getSolutionPath(
          "system" + File.separator + "datasource" + File.separator + "drivers" + File.separator );

  /**
   * Writes the bytes to filePath/<parent>/<fileName>, creating the folder when needed; an existing
   * file of the same name is overwritten because FileOutputStream truncates it. Both the folder
   * and the file are checked with isInsideBase before anything is created, so a parent or file
   * name such as "../x" that resolves outside the drivers directory raises IOException and writes
   * nothing.
   */
  private void saveFileOnServer( FileInfo fileInfo ) throws IOException {// 保存至本地

    File fileParent = new File( filePath + fileInfo.getParent() );
    String hardFilePath = transFilePath( fileInfo.getParent(), fileInfo.getFileName() );
    File file = new File( hardFilePath );
    if ( !isInsideBase( fileParent ) || !isInsideBase( file ) ) {
      throw new IOException( "invalid file path" );
    }
    if ( !fileParent.exists() ) {// 不存在则创建
      fileParent.mkdirs();
    }
    file.createNewFile();
    OutputStream outStream = new FileOutputStream( file );
    outStream.write( fileInfo.getBytes() );
    outStream.close();
  }

  /**
   * Returns quietly when the path resolves outside the drivers directory or cannot be
   * canonicalised; a missing file is also ignored, since File.delete just returns false.
   */
  private void deleteFileOnServer( String batch, String fileName ) {
    String hardFilePath = transFilePath( batch, fileName );
    File file = new File( hardFilePath );
    try {
      if ( !isInsideBase( file ) ) {
        return;
      }
    } catch ( IOException e ) {
      return;
    }
    file.delete();
    file.getParentFile().delete();// 尝试干掉上一层，如果有文件的，则不会删除成功
  }

  /**
   * Reads one jar from filePath/<name>/<fileName> into memory; note the argument order, file name
   * first and record folder second. A path outside the drivers directory or a missing file raises
   * IOException, which download turns into a text reply.
   */
  private FileInfo fetchFileOnServer( String fileName, String name ) throws IOException {

    File file = new File( transFilePath( name, fileName ) );
    if ( !isInsideBase( file ) ) {
      throw new IOException( "invalid file path" );
    }
    InputStream initialStream = new FileInputStream( file );
    byte[] buffer = new byte[ initialStream.available() ];
    initialStream.read( buffer );
    initialStream.close();
    return new FileInfo( fileName, name, buffer );
  }

  /**
   * Creates or edits a driver record from a multipart form. An empty id means insert, and the new
   * record's id and jar folder are then both the name; otherwise the given id is used for both.
   * fileNames is a JSON array of jar names already attached, and each uploaded "file" part is
   * saved and appended, so uploading a.jar with fileNames ["b.jar"] stores ["b.jar","a.jar"]. A
   * malformed fileNames value is treated as an empty list instead of being rejected.
   */
  @POST
  @Path( "/update" )
  @Consumes( "multipart/form-data" )
  @Produces( "application/json" )
  @Facet(
    name = "Unsupported"
  )
  public String update( @FormDataParam( "id" ) String id, @FormDataParam( "type" ) String type, @FormDataParam( "name" ) String name,
      @FormDataParam( "driverClass" ) String driverClass, @FormDataParam( "fileNames" ) String fileNames, @FormDataParam( "version" ) String version,
      @FormDataParam( "file" ) FormDataBodyPart body ) throws JSONException {

    JSONObject json = new JSONObject();
    if ( !SessionUtils.canAdminister() ) {
      json.put( "success", false );
      json.put( "msg", "no permission" );
      json.put( "code", 403 );
      return json.toString();
    }

    JSONArray fileNamesArray;
    if ( StringUtils.isEmpty( fileNames ) ) {
      fileNamesArray = new JSONArray();
    } else {
      try {
        fileNamesArray = new JSONArray( fileNames );
      } catch ( Exception e ) {
        fileNamesArray = new JSONArray();
      }
    }
    // For an insert the row id becomes name further down, so using name here keeps the jar folder
    // equal to the id that remove, delete and download later pass as the folder.
    String folder = StringUtils.isEmpty( id ) ? name : id;
    // 处理文件上传
    if ( body != null ) {
      // The bound part is only used to reach the whole multipart message; every body part is
      // scanned, so several parts named "file" are each saved.
      for ( BodyPart part : body.getParent().getBodyParts() ) {
        InputStream inputStream = part.getEntityAs( InputStream.class );
        ContentDisposition disposition = part.getContentDisposition();
        String paramName = null;
        if ( disposition != null && disposition instanceof FormDataContentDisposition ) {
          paramName = ( (FormDataContentDisposition) disposition ).getName();
        }
        if ( "file".equals( paramName ) ) {
          String fullFilename = disposition.getFileName();
          try {
            // Reinterprets the header's ISO-8859-1 bytes as UTF-8 so names sent in UTF-8 come out
            // as sent; if the conversion throws, the name is kept unchanged.
            fullFilename = new String( fullFilename.getBytes( "iso-8859-1" ), "UTF-8" );
          } catch ( Exception e ) {
          }
          // The check is on the suffix alone and is case-sensitive, so "x.JAR" is rejected.
          // Returning here leaves the row unchanged but keeps jars already saved from earlier
          // parts of the same request on disk.
          if ( !fullFilename.endsWith( ".jar" ) ) {
            json.put( "success", false );
            json.put( "msg", "invalid filename must ended with .jar" );
            json.put( "code", 400 );
            return json.toString();
          }
          try {
            byte[] inputData = IOUtils.toByteArray( inputStream );
            FileInfo fileInfo = new FileInfo( fullFilename, folder, inputData );
            // Any exception while saving, including a path rejected by isInsideBase, ends the
            // request with code 400 before the row is written.
            saveFileOnServer( fileInfo );
            fileNamesArray.put( fullFilename );
          } catch ( Exception e ) {
            json.put( "success", false );
            json.put( "msg", "invalid file" );
            json.put( "code", 400 );
            return json.toString();
          }
        }
      }
    }
    // 处理文件上传结束
    try {
      boolean isInsert = StringUtils.isEmpty( id );
      Timestamp curTime = new Timestamp( System.currentTimeMillis() );
      RowMetaAndData table = new RowMetaAndData();
      table.addValue( new ValueMeta( "name", ValueMetaInterface.TYPE_STRING ), name );
      table.addValue( new ValueMeta( "type", ValueMetaInterface.TYPE_STRING ), type );
      table.addValue( new ValueMeta( "driver_class", ValueMetaInterface.TYPE_STRING ), driverClass );
      // The stored file_names is the full merged list, so a client must resend every name it wants
      // to keep; names it omits drop out of the row but stay on disk.
      fileNames = fileNamesArray.toString();// 处理好的
      table.addValue( new ValueMeta( "file_names", ValueMetaInterface.TYPE_STRING ), fileNames );
      Authentication existingAuth = SecurityContextHolder.getContext().getAuthentication();
      // A request without an Authentication throws here, and the outer catch reports it as code
      // 500.
      String username = existingAuth.getName();
      table.addValue( new ValueMeta( "update_by", ValueMetaInterface.TYPE_STRING ), username );
      table.addValue( new ValueMeta( "update_time", ValueMetaInterface.TYPE_STRING ), curTime );
      IDatabaseConnection connection = ConnectionServiceImpl.fetchConfigConnection();
      MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
      // The client's version is kept only when it is non-empty and no file part was bound;
      // otherwise, when driverClass is given, it is recomputed from the record's jars.
      if ( StringUtils.isEmpty( version ) || body != null ) {// 没有版本号或者上传了文件
        // start
        // update
        // version
        if ( StringUtils.isNotEmpty( driverClass ) ) {
          try {
            List<URL> urls = new ArrayList<>();
            // Builds a class path from every listed jar in the record's folder, including ones
            // uploaded earlier; missing files are logged and skipped rather than failing the
            // request.
            for ( int i = 0; i < fileNamesArray.length(); i++ ) {
              String fileName = fileNamesArray.getString( i );
              String driverPath = PentahoSystem.getApplicationContext().getSolutionPath(
                  "system" + File.separator + "datasource" + File.separator + "drivers" + File.separator + folder + File.separator
                      + fileName );
              File driverFile = new File( driverPath );

              if ( !driverFile.exists() ) {
                logger.warn( driverPath + " does not exist" );
              } else {
                urls.add( driverFile.toURI().toURL() );
              }
            }
            // A new loader per request, parented to the loader of java.sql.Driver, so the driver
            // class is resolved from the listed jars. The version is major.minor, e.g. 8 and 0
            // give "8.0". Any load, instantiation or cast failure is printed and version stays as
            // sent, possibly null.
            URLClassLoader classLoader = new URLClassLoader( urls.toArray( new URL[ 0 ] ), Driver.class.getClassLoader() );
            Driver jdbcDriver = (Driver) classLoader.loadClass( driverClass ).newInstance();
            version = jdbcDriver.getMajorVersion() + "." + jdbcDriver.getMinorVersion();
          } catch ( Exception ignore ) {
            ignore.printStackTrace();
          }
        }
      }
      // end update version
      table.addValue( new ValueMeta( "version", ValueMetaInterface.TYPE_STRING ), version );
      // Insert adds add_by and add_time and uses name as id; update leaves those columns out and
      // matches the row on id. In both cases the service's JSON result becomes the response
      // unchanged.
      if ( isInsert ) {
        table.addValue( new ValueMeta( "id", ValueMetaInterface.TYPE_STRING ), name );// id==name
        table.addValue( new ValueMeta( "add_by", ValueMetaInterface.TYPE_STRING ), username );
        table.addValue( new ValueMeta( "add_time", ValueMetaInterface.TYPE_STRING ), curTime );
        json = multitableDatasourceService.insertRow( table, TABLE_NAME, connection );
      } else {
        table.addValue( new ValueMeta( "id", ValueMetaInterface.TYPE_STRING ), id );
        json = multitableDatasourceService.updateRow( table, "id", TABLE_NAME, connection );
        // Both entries are dropped because the edited row may be the cached default for its type;
        // the default key is built from the submitted type.
        CACHE.remove( id );
        CACHE.remove( typeUseKey( type ) );
      }
    } catch ( Exception e ) {
      json.put( "success", false );
      json.put( "msg", e.getMessage() );
      json.put( "code", 500 );
      return json.toString();
    }
    return json.toString();
  }

  /**
   * Makes record id the default for type: the current default, read through fetchDefault and so
   * possibly from CACHE, gets typeuse "0", then id gets "1". If id already is the default, nothing
   * is written. The results of both updates are not inspected; success is reported unless an
   * exception is thrown.
   */
  @POST
  @Path( "/type/use" )
  @Consumes( "multipart/form-data" )
  @Produces( "application/json" )
  @Facet(
    name = "Unsupported"
  )
  public String typeUse( @FormDataParam( "id" ) String id, @FormDataParam( "type" ) String type ) throws JSONException {

    JSONObject json = new JSONObject();
    if ( !SessionUtils.canAdminister() ) {
      json.put( "success", false );
      json.put( "msg", "no permission" );
      json.put( "code", 403 );
      return json.toString();
    }
    if ( StringUtils.isEmpty( id ) ) {
      json.put( "success", false );
      json.put( "msg", "id cannot be null" );
      json.put( "code", 400 );
      return json.toString();
    }
    if ( StringUtils.isEmpty( type ) ) {
      json.put( "success", false );
      json.put( "msg", "type cannot be null" );
      json.put( "code", 400 );
      return json.toString();
    }
    try {
      IDatabaseConnection connection = ConnectionServiceImpl.fetchConfigConnection();
      MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
      RowMetaAndData table = new RowMetaAndData();
      Map<String, String> typeUse = fetchDefault( type );
      String oldId = typeUse.get( "id" );
      // When the type has no default yet, fetchDefault returns an empty map, oldId is null, and
      // this comparison still differs, so both updates run.
      if ( !id.equals( oldId ) ) {

        table.addValue( new ValueMeta( "typeuse", ValueMetaInterface.TYPE_STRING ), "0" );
        table.addValue( new ValueMeta( "id", ValueMetaInterface.TYPE_STRING ), oldId );
        multitableDatasourceService.updateRow( table, "id", TABLE_NAME, connection );
        CACHE.remove( oldId );

        // A fresh row set is needed because addValue appends; reusing the first one would carry a
        // second typeuse and id value.
        table = new RowMetaAndData();
        table.addValue( new ValueMeta( "typeuse", ValueMetaInterface.TYPE_STRING ), "1" );
        table.addValue( new ValueMeta( "id", ValueMetaInterface.TYPE_STRING ), id );
        multitableDatasourceService.updateRow( table, "id", TABLE_NAME, connection );
        CACHE.remove( id );

        // Clearing the type's default entry makes the next fetchDefault read the new flag from the
        // table instead of returning the old record.
        String key = typeUseKey( type );
        CACHE.remove( key );
      }
    } catch ( Exception e ) {
      json.put( "success", false );
      json.put( "msg", e.getMessage() );
      json.put( "code", 500 );
      return json.toString();
    }
    json.put( "success", true );
    return json.toString();
  }

  /**
   * Detaches jar files from a record: each name in the deleteFileNames JSON array is deleted from
   * the record's folder and file_names is rewritten without it, e.g. stored ["a.jar","b.jar"]
   * minus ["a.jar"] becomes ["b.jar"]. The row itself stays. Unlike update and type/use it reads
   * url-encoded form parameters.
   */
  @POST
  @Path( "/remove" )
  @Produces( "application/json" )
  @Facet(
    name = "Unsupported"
  )
  public String remove( @FormParam( "id" ) String id, @FormParam( "deleteFileNames" ) String deleteFileNames )
      throws JSONException {

    JSONObject json = new JSONObject();
    if ( !SessionUtils.canAdminister() ) {
      json.put( "success", false );
      json.put( "msg", "no permission" );
      json.put( "code", 403 );
      return json.toString();
    }
    if ( StringUtils.isEmpty( id ) ) {
      json.put( "success", false );
      json.put( "msg", "id cannot be null" );
      json.put( "code", 400 );
      return json.toString();
    }
    if ( StringUtils.isEmpty( deleteFileNames ) ) {
      json.put( "success", false );
      json.put( "msg", "deleteFileNames cannot be null" );
      json.put( "code", 400 );
      return json.toString();
    }
    // Parsed outside the try, so malformed JSON propagates as JSONException instead of producing a
    // code 500 reply.
    JSONArray deleteFileNamesArray = new JSONArray( deleteFileNames );
    try {
      // Existence is checked before any file is touched; innerQuery also returns an empty array
      // when the database call fails, which is reported the same way as an unknown id.
      JSONArray datas = innerQuery( id, null );
      if ( datas.length() == 0 ) {
        json.put( "success", false );
        json.put( "msg", "id not found" );
        json.put( "code", 400 );
        return json.toString();
      }
      CACHE.remove( id );
      List<String> deleteFileNamesList = new ArrayList<>();
      // Every listed name is deleted from disk if present, even one the row does not list; the row
      // keeps only stored names absent from this list.
      for ( int i = 0; i < deleteFileNamesArray.length(); i++ ) {
        String fileName = deleteFileNamesArray.optString( i );
        deleteFileNamesList.add( fileName );
        // Files go before the row update, so if the update fails the row can still list files that
        // are already gone.
        deleteFileOnServer( id, fileName );
      }
      JSONObject data = datas.getJSONObject( 0 );
      JSONArray fileNamesArray = data.optJSONArray( "file_names" );
      JSONArray keptFileNames = new JSONArray();
      for ( int i = 0; i < fileNamesArray.length(); i++ ) {
        String fileName = fileNamesArray.getString( i );
        if ( !deleteFileNamesList.contains( fileName ) ) {
          keptFileNames.put( fileName );
        }
      }

      //UPDATE DATA
      Timestamp curTime = new Timestamp( System.currentTimeMillis() );
      RowMetaAndData table = new RowMetaAndData();
      table.addValue( new ValueMeta( "file_names", ValueMetaInterface.TYPE_STRING ), keptFileNames.toString() );
      Authentication existingAuth = SecurityContextHolder.getContext().getAuthentication();
      String username = existingAuth.getName();
      table.addValue( new ValueMeta( "update_by", ValueMetaInterface.TYPE_STRING ), username );
      table.addValue( new ValueMeta( "update_time", ValueMetaInterface.TYPE_STRING ), curTime );
      IDatabaseConnection connection = ConnectionServiceImpl.fetchConfigConnection();
      MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
      table.addValue( new ValueMeta( "id", ValueMetaInterface.TYPE_STRING ), id );
      json = multitableDatasourceService.updateRow( table, "id", TABLE_NAME, connection );
    } catch ( Exception e ) {
      json.put( "success", false );
      json.put( "msg", e.getMessage() );
      json.put( "code", 500 );
      return json.toString();
    }
    return json.toString();
  }

  /**
   * Joins base, folder and file name without normalising, e.g. folder "mysql" and file "d.jar"
   * give filePath + "mysql" + separator + "d.jar"; callers pass the result through isInsideBase
   * before touching the file.
   */
  private static String transFilePath( String parent, String rawFileName ) {
    return filePath + parent + File.separator + rawFileName;
  }

  /**
   * Canonical paths resolve ".", ".." and symbolic links, so "x/../../etc" is judged by where it
   * really points. Appending the separator before startsWith keeps a sibling such as "drivers2"
   * from matching a base of "drivers"; the base itself also counts as inside.
   */
  private static boolean isInsideBase( File file ) throws IOException {
    String base = new File( filePath ).getCanonicalPath();
    String target = file.getCanonicalPath();
    return target.equals( base ) || target.startsWith( base + File.separator );
  }

  /**
   * Sends one jar of record id as an attachment. On any IOException, such as a missing file or a
   * rejected path, it still answers 200 with a text body "<fileName> not found" named info.txt.
   * The name is URL-encoded for the header, so a space becomes "+".
   */
  @GET
  @Path( "/download" )
  @Produces( "*/*" )
  public Response download( @QueryParam( "id" ) String id, @QueryParam( "fileName" ) String fileName ) {
    byte[] doc;
    try {
      doc = fetchFileOnServer( fileName, id ).getBytes();
      try {
        fileName = URLEncoder.encode( fileName, "UTF-8" );
      } catch ( Exception e ) {
      }
    } catch ( IOException e ) {
      doc = ( fileName + " not found" ).getBytes();
      fileName = "info.txt";
    }
    return Response.ok( doc, "application/octet-stream" ).header( "content-disposition", "attachment; filename = " + fileName )
        .header( "content-length", doc.length ).build();
  }

  /**
   * Lists records filtered by id and/or type; with both empty every row is returned. A database
   * failure still yields success true with an empty data array, because innerQuery catches its own
   * errors.
   */
  @GET
  @Produces( "application/json" )
  @Path( "/query" )
  public String query( @QueryParam( "id" ) String id, @QueryParam( "type" ) String type ) throws JSONException {
    JSONObject object = new JSONObject();
    JSONArray data = innerQuery( id, type );
    object.put( "success", true );
    object.put( "code", 200 );
    object.put( "data", data );
    return object.toString();
  }

  /**
   * Deletes a record row together with all jar files it lists. Only a null id is rejected; an id
   * with no row is not an error, and success is reported with nothing removed.
   */
  @POST
  @Produces( "application/json" )
  @Path( "/delete" )
  public String delete( @FormParam( "id" ) String id ) throws JSONException {
    JSONObject json = new JSONObject();
    if ( !SessionUtils.canAdminister() ) {
      json.put( "success", false );
      json.put( "msg", "no permission" );
      json.put( "code", 403 );
      return json.toString();
    }
    if ( id == null ) {
      json.put( "code", Response.Status.BAD_REQUEST.getStatusCode() );
      json.put( "msg", "id cannot be null" );
      json.put( "success", false );
      return json.toString();
    }
    try {
      IDatabaseConnection sysconn = ConnectionServiceImpl.fetchConfigConnection();
      MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
      DatabaseMeta sysDatabaseMeta = multitableDatasourceService.getDatabaseMeta( sysconn );
      JSONArray rows = innerQuery( id, null );
      int size = rows.length();
      if ( size > 0 ) {
        CACHE.remove( id );
        JSONObject piece = rows.optJSONObject( 0 );
        // The cached default for the record's type is dropped as well, since the deleted row may
        // have been that default.
        CACHE.remove( typeUseKey( piece.optString( "type" ) ) );
        // File deletion errors, including a row with no file_names (optJSONArray gives null), are
        // swallowed so the row is still deleted below.
        try {
          JSONArray fileNamesArray = piece.optJSONArray( "file_names" );
          for ( int i = 0; i < fileNamesArray.length(); i++ ) {
            String fileName = fileNamesArray.optString( i );
            deleteFileOnServer( id, fileName );
          }
        } catch ( Exception ignore ) {

        }
        // The id goes through quoteSQLString and the table through the connection's dialect, the
        // same way innerQuery builds its filter.
        multitableDatasourceService.execSql( "DELETE FROM " + sysDatabaseMeta.getQuotedSchemaTableCombination( null, TABLE_NAME )
            + " WHERE id=" + sysDatabaseMeta.quoteSQLString( id ), sysconn );
      }
    } catch ( Exception ex ) {
      json.put( "success", false );
      json.put( "code", 500 );
      json.put( "msg", "delete dataset fail:" + ex.getMessage() );
      return json.toString();
    }
    json.put( "success", true );
    json.put( "code", 200 );
    json.put( "msg", "delete success" );
    return json.toString();
  }

  /**
   * Maps driver_manager rows to JSON objects keyed by COLUMNS, filtered by id and type when they
   * are non-empty; starting with "1=1" lets each filter append with AND. Null columns are left
   * out, file_names text is parsed into a JSON array, and Timestamps become epoch milliseconds.
   * Any error, including unparsable file_names, is printed and the rows built so far are returned.
   */
  private static JSONArray innerQuery( String id, String type ) {
    JSONArray result = new JSONArray();

    try {
      IDatabaseConnection connection = ConnectionServiceImpl.fetchConfigConnection();
      MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
      DatabaseMeta databaseMeta = multitableDatasourceService.getDatabaseMeta( connection );
      String condition = " WHERE 1=1";
      if ( StringUtils.isNotEmpty( id ) ) {
        condition += " AND " + databaseMeta.quoteField( "id" ) + "=" + databaseMeta.quoteSQLString( id );
      }
      if ( StringUtils.isNotEmpty( type ) ) {
        condition += " AND " + databaseMeta.quoteField( "type" ) + "=" + databaseMeta.quoteSQLString( type );
      }
      List<Object[]> rows = multitableDatasourceService.getSqlRows(
          "SELECT " + SqlUtil.concat( COLUMNS, databaseMeta ) + " FROM "
              + databaseMeta.getQuotedSchemaTableCombination( null, TABLE_NAME ) + condition, connection, -1 );
      // Row values are read by position in COLUMNS, the same array passed to SqlUtil.concat for
      // the SELECT list.
      int columnSize = COLUMNS.length;
      for ( Object[] row : rows ) {
        JSONObject piece = new JSONObject();
        // The object is added before it is filled, so if a later column throws, a partly filled
        // object is already in the result.
        result.put( piece );
        for ( int j = 0; j < columnSize; j++ ) {
          if ( row[ j ] != null ) {
            String col = COLUMNS[ j ];
            if ( "file_names".equals( col ) ) {
              piece.put( col, new JSONArray( row[ j ].toString() ) );
            } else if ( row[ j ] instanceof Timestamp ) {
              piece.put( col, ( (Timestamp) row[ j ] ).getTime() );
            } else {
              piece.put( col, row[ j ] );
            }
          }
        }
      }
    } catch ( Exception ex ) {
      ex.printStackTrace();
    }

    return result;
  }

  /**
   * Same row mapping as innerQuery, but selects rows whose typeuse is the string "1", optionally
   * for one type; with an empty type it returns the defaults of every type, and fetchDefault uses
   * only the first row.
   */
  private static JSONArray innerQueryDefault( String type ) {
    JSONArray result = new JSONArray();

    try {
      IDatabaseConnection connection = ConnectionServiceImpl.fetchConfigConnection();
      MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
      DatabaseMeta databaseMeta = multitableDatasourceService.getDatabaseMeta( connection );
      String condition = " WHERE " + databaseMeta.quoteField( "typeuse" ) + "=" + databaseMeta.quoteSQLString( "1" );
      if ( StringUtils.isNotEmpty( type ) ) {
        condition += " AND " + databaseMeta.quoteField( "type" ) + "=" + databaseMeta.quoteSQLString( type );
      }
      List<Object[]> rows = multitableDatasourceService.getSqlRows(
          "SELECT " + SqlUtil.concat( COLUMNS, databaseMeta ) + " FROM "
              + databaseMeta.getQuotedSchemaTableCombination( null, TABLE_NAME ) + condition, connection, -1 );
      int columnSize = COLUMNS.length;
      for ( Object[] row : rows ) {
        JSONObject piece = new JSONObject();
        result.put( piece );
        for ( int j = 0; j < columnSize; j++ ) {
          if ( row[ j ] != null ) {
            String col = COLUMNS[ j ];
            if ( "file_names".equals( col ) ) {
              piece.put( col, new JSONArray( row[ j ].toString() ) );
            } else if ( row[ j ] instanceof Timestamp ) {
              piece.put( col, ( (Timestamp) row[ j ] ).getTime() );
            } else {
              piece.put( col, row[ j ] );
            }
          }
        }
      }
    } catch ( Exception ex ) {
      ex.printStackTrace();
    }

    return result;
  }

  /**
   * Order matters: the array is both the SELECT list and the index into each returned row in
   * innerQuery and innerQueryDefault.
   */
  private static final String[] COLUMNS = new String[] { "id", "type", "typeuse", "name", "file_names", "driver_class", "version",
      "add_time", "add_by", "update_time", "update_by" };
  private static final String TABLE_NAME = "driver_manager";

  /**
   * Holds one jar in memory: its file name, the record folder it belongs to and its bytes; the
   * array is stored as passed, without copying.
   */
  private static class FileInfo {
    private String fileName;
    private String parent;
    private byte[] bytes;

    public FileInfo( String fileName, String parent, byte[] data ) {
      this.fileName = fileName;
      this.parent = parent;
      this.bytes = data;
    }

    public String getFileName() {
      return this.fileName;
    }

    public String getParent() {
      return this.parent;
    }

    public byte[] getBytes() {
      return this.bytes;
    }
  }

  /**
   * Returns a record as a column-to-string map, from CACHE when present. On a miss the query runs
   * as the system user through SecurityHelper.runAsSystem and a found row is cached under its id.
   * An unknown id or a failure returns an empty map and caches nothing, so later calls query
   * again. A cached map is returned itself, shared with every caller.
   */
  public static Map<String, String> fetchOne( String id ) {
    Map<String, String> result = CACHE.get( id );
    if ( result != null ) {
      return result;
    }
    final Map<String, String> map = new HashMap<String, String>();

    try {
      SecurityHelper.getInstance().runAsSystem( new java.util.concurrent.Callable<Void>() {

        @Override
        public Void call() throws Exception {
          JSONArray rows = innerQuery( id, null );
          if ( rows != null && rows.length() > 0 ) {
            JSONObject piece = rows.optJSONObject( 0 );
            for ( Iterator<String> keys = piece.keys(); keys.hasNext(); ) {
              String key = keys.next();
              // optString turns every value into text, e.g. epoch milliseconds become digits and
              // the file_names array becomes its JSON string.
              map.put( key, piece.optString( key ) );
            }
            addOne( id, map );
          }
          return null;
        }
      } );
    } catch ( Exception e ) {
      logger.error( e );
    }
    return map;
  }

  /**
   * The prefix keeps default entries apart from record ids in the shared CACHE unless an id itself
   * starts with "SYSDEFAULT_"; type "mysql" gives "SYSDEFAULT_mysql".
   */
  private static String typeUseKey( String type ) {
    return "SYSDEFAULT_" + type;
  }

  /**
   * Same caching pattern as fetchOne, keyed by typeUseKey(type) and filled from the first row
   * flagged typeuse "1". When the type has no default an empty, uncached map comes back, from
   * which typeUse reads a null id.
   */
  public static Map<String, String> fetchDefault( String type ) {
    String key = typeUseKey( type );
    Map<String, String> result = CACHE.get( key );
    if ( result != null ) {
      return result;
    }
    final Map<String, String> map = new HashMap<String, String>();
    try {
      SecurityHelper.getInstance().runAsSystem( new java.util.concurrent.Callable<Void>() {

        @Override
        public Void call() throws Exception {
          JSONArray rows = innerQueryDefault( type );
          if ( rows != null && rows.length() > 0 ) {
            JSONObject piece = rows.optJSONObject( 0 );
            for ( Iterator<String> keys = piece.keys(); keys.hasNext(); ) {
              String column = keys.next();
              map.put( column, piece.optString( column ) );
            }
            addOne( key, map );
          }
          return null;
        }
      } );
    } catch ( Exception e ) {
      logger.error( e );
    }
    return map;

  }

  /**
   * Replaces any map already under the key, which may be a record id or a typeUseKey value;
   * fetchOne and fetchDefault call it only after a lookup found a row.
   */
  public static void addOne( String id, Map<String, String> map ) {
    CACHE.put( id, map );
  }

}
