/*
 * Base class of the HTTP tests: it starts one in-process example host on first use, waits for the
 * plug-in's start-up work to finish, and sends requests to it as a named user. host() keeps the
 * instance in a static field, so every subclass in the same JVM talks to the same server and
 * stored data. call() goes through host() and so starts it on the first request. get, send, form
 * and multipart only build bodies and content types on top of call().
 */
package com.dallerix.modeler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import java.util.concurrent.Callable;

import org.pentaho.platform.api.repository2.unified.webservices.RepositoryFileAclAceDto;
import org.pentaho.platform.engine.security.SecurityHelper;

import com.dallerix.modeler.auth.FileService;

import example.host.ExampleHost;

/**
 * Starts the example host once per test run (on a free port, against the PostgreSQL of PGHOST/PGPORT) and calls it
 * over HTTP as the plug-in's users do.
 */
public abstract class HostTestSupport {
  /**
   * Path of the plug-in's REST API relative to the host's base URL.
   */
  protected static final String API = "plugin/datafor-modeler/api/";
  private static ExampleHost host;
  /** The started host's config; its system settings (e.g. email.*) are read from it live. */
  protected static Properties hostConfig;

  /**
   * Synchronized so concurrent first callers start only one host; the field is set after start()
   * returns, so a failed start leaves it null and the next call tries again.
   */
  protected static synchronized ExampleHost host() throws Exception {
    if ( host == null ) {
      Properties config = ExampleHost.loadConfig( "stubs/host.properties" );
      // Port 0 asks for a free port; call() reads the actual base URL back from the host.
      config.setProperty( "port", "0" );
      hostConfig = config;
      ExampleHost started = new ExampleHost( config );
      started.start();
      host = started;
      awaitLifecycle();
    }
    return host;
  }

  /** Waits for the plug-in's delayed start-up work: its last step gives Authenticated access to /etc/mondrian. */
  private static void awaitLifecycle() throws Exception {
    // Polls up to 100 times at 200 ms, about 20 seconds, and then carries on without error if the
    // entry never appears.
    for ( int i = 0; i < 100 && !mondrianAclHas( "Authenticated" ); i++ ) {
      Thread.sleep( 200 );
    }
  }

  protected static boolean mondrianAclHas( final String recipient ) throws Exception {
    return SecurityHelper.getInstance().runAsSystem( new Callable<Boolean>() {
      public Boolean call() {
        for ( RepositoryFileAclAceDto ace : new FileService().doGetFileAcl( "/etc/mondrian" ).getAces() ) {
          if ( recipient.equals( ace.getRecipient() ) ) {
            return true;
          }
        }
        return false;
      }
    } );
  }

  /** The status code and body of one request; a null contentType sends no body. */
  protected static class Reply {
    public final int status;
    public final String body;
    public final byte[] bytes;

    Reply( int status, byte[] bytes ) {
      this.status = status;
      this.bytes = bytes;
      this.body = new String( bytes, StandardCharsets.UTF_8 );
    }
  }

  protected static Reply call( String method, String path, String user, String contentType, byte[] body )
    throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL( host().getBaseUrl() + path ).openConnection();
    c.setRequestMethod( method );
    c.setReadTimeout( 60000 );
    // Basic authentication with the given user and the fixed password "password", which every test
    // user must share.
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
    // Replies of 400 and above are read from the error stream, which may be null, hence the check
    // below.
    InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    if ( in != null ) {
      byte[] b = new byte[8192];
      for ( int n; ( n = in.read( b ) ) > 0; ) {
        buf.write( b, 0, n );
      }
      in.close();
    }
    return new Reply( status, buf.toByteArray() );
  }

  protected static Reply get( String path, String user ) throws Exception {
    return call( "GET", path, user, null, null );
  }

  protected static Reply send( String method, String path, String user, String contentType, String body )
    throws Exception {
    return call( method, path, user, contentType, body.getBytes( StandardCharsets.UTF_8 ) );
  }

  /**
   * The form must already be URL-encoded, e.g. with enc.
   */
  protected static Reply form( String path, String user, String form ) throws Exception {
    return send( "POST", path, user, "application/x-www-form-urlencoded", form );
  }

  /** A multipart POST of name/value fields; with a file, the last pair is the file field and the file's name. */
  protected static Reply multipart( String path, String user, byte[] file, String... fields ) throws Exception {
    // The fixed boundary must not occur in any field value or file.
    String boundary = "----host-test-boundary";
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for ( int i = 0; i < fields.length; i += 2 ) {
      // Only the last pair becomes the file part, and only when a file is given: with a file and
      // fields type, POSTGRESQL, file, x.jar, pair 0 is text and pair 2 a file part named file
      // with filename x.jar.
      boolean isFile = file != null && i == fields.length - 2;
      out.write( ( "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"" + ( isFile
          ? "; filename=\"" + fields[i + 1] + "\"\r\nContent-Type: application/octet-stream" : "" ) + "\r\n\r\n" )
          .getBytes( StandardCharsets.UTF_8 ) );
      out.write( isFile ? file : fields[i + 1].getBytes( StandardCharsets.UTF_8 ) );
      out.write( "\r\n".getBytes( StandardCharsets.UTF_8 ) );
    }
    out.write( ( "--" + boundary + "--\r\n" ).getBytes( StandardCharsets.UTF_8 ) );
    return call( "POST", path, user, "multipart/form-data; boundary=" + boundary, out.toByteArray() );
  }

  /**
   * Encodes for forms, so spaces become +, e.g. Power User gives Power+User.
   */
  protected static String enc( String s ) throws Exception {
    return java.net.URLEncoder.encode( s, "UTF-8" );
  }
}
