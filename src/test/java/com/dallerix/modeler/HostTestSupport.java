package com.dallerix.modeler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.pentaho.database.model.IDatabaseConnection;

import com.dallerix.modeler.datasource.wizard.service.impl.ConnectionServiceImpl;
import com.dallerix.modeler.datasource.wizard.service.impl.MultitableDatasourceService;

import example.host.ExampleHost;

/**
 * Starts the example host once per test run (on a free port, against the PostgreSQL of PGHOST/PGPORT) and calls it
 * over HTTP as the plug-in's users do.
 */
public abstract class HostTestSupport {
  protected static final String API = "plugin/datafor-modeler/api/";
  private static ExampleHost host;

  protected static synchronized ExampleHost host() throws Exception {
    if ( host == null ) {
      Properties config = ExampleHost.loadConfig( "stubs/host.properties" );
      config.setProperty( "port", "0" );
      ExampleHost started = new ExampleHost( config );
      started.start();
      host = started;
      createConfigTables();
    }
    return host;
  }

  /** Until the plug-in's lifecycle runs in the host (part 3), the tests create the config tables it would create. */
  private static void createConfigTables() throws Exception {
    IDatabaseConnection config = ConnectionServiceImpl.fetchConfigConnection();
    MultitableDatasourceService service = new MultitableDatasourceService();
    for ( File sql : new File( "src/main/plugin/sql/postgresql" ).listFiles() ) {
      String table = sql.getName().replace( ".sql", "" );
      if ( !service.checkTableExists( null, table, config ) ) {
        service.execSqls( FileUtils.readFileToString( sql, "utf-8" ), config );
      }
    }
  }

  /** The status code and body of one request; a null contentType sends no body. */
  protected static class Reply {
    public final int status;
    public final String body;

    Reply( int status, String body ) {
      this.status = status;
      this.body = body;
    }
  }

  protected static Reply call( String method, String path, String user, String contentType, byte[] body )
    throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL( host().getBaseUrl() + path ).openConnection();
    c.setRequestMethod( method );
    c.setReadTimeout( 60000 );
    c.setRequestProperty( "Authorization", "Basic " + Base64.getEncoder().encodeToString( ( user + ":password" )
        .getBytes( StandardCharsets.UTF_8 ) ) );
    c.setRequestProperty( "Accept", "application/json, text/html, */*" );
    if ( contentType != null ) {
      c.setDoOutput( true );
      c.setRequestProperty( "Content-Type", contentType );
      OutputStream out = c.getOutputStream();
      out.write( body );
      out.close();
    }
    int status = c.getResponseCode();
    InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    if ( in != null ) {
      byte[] b = new byte[8192];
      for ( int n; ( n = in.read( b ) ) > 0; ) {
        buf.write( b, 0, n );
      }
      in.close();
    }
    return new Reply( status, new String( buf.toByteArray(), StandardCharsets.UTF_8 ) );
  }

  protected static Reply get( String path, String user ) throws Exception {
    return call( "GET", path, user, null, null );
  }

  protected static Reply send( String method, String path, String user, String contentType, String body )
    throws Exception {
    return call( method, path, user, contentType, body.getBytes( StandardCharsets.UTF_8 ) );
  }

  protected static Reply form( String path, String user, String form ) throws Exception {
    return send( "POST", path, user, "application/x-www-form-urlencoded", form );
  }

  /** A multipart/form-data POST of name/value fields, plus a "file" part when fileName is not null. */
  protected static Reply multipart( String path, String user, String fileName, byte[] file, String... fields )
    throws Exception {
    String boundary = "----part" + System.nanoTime();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    for ( int i = 0; i < fields.length; i += 2 ) {
      body.write( ( "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
          + fields[i + 1] + "\r\n" ).getBytes( StandardCharsets.UTF_8 ) );
    }
    if ( fileName != null ) {
      body.write( ( "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
          + "\"\r\nContent-Type: application/octet-stream\r\n\r\n" ).getBytes( StandardCharsets.UTF_8 ) );
      body.write( file );
      body.write( "\r\n".getBytes( StandardCharsets.UTF_8 ) );
    }
    body.write( ( "--" + boundary + "--\r\n" ).getBytes( StandardCharsets.UTF_8 ) );
    return call( "POST", path, user, "multipart/form-data; boundary=" + boundary, body.toByteArray() );
  }
}
