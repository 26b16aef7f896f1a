/*
 * Tests NotifyService's HTML mail with an attachment. It starts a one-session SMTP stub on a free
 * loopback port, points the host's email.smtpPort at it and sends the mail. It then parses the
 * captured DATA bytes with JavaMail and checks the subject, recipient, sender taken from the host
 * settings, and the leaf parts in order.
 */
package com.dallerix.modeler;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.pentaho.platform.engine.core.system.PentahoSystem;

import com.dallerix.modeler.auth.NotifyService;

public class NotifyServiceTest extends HostTestSupport {

  /** A minimal SMTP server for one session: the lines of the message's DATA go to data. */
  private static void serve( Socket socket, OutputStream data ) throws Exception {
    // ISO-8859-1 maps each byte to one char and back, so message bytes pass through unchanged.
    BufferedReader in = new BufferedReader( new InputStreamReader( socket.getInputStream(), "ISO-8859-1" ) );
    Writer out = new OutputStreamWriter( socket.getOutputStream(), "ISO-8859-1" );
    // The client waits for this greeting before sending its first command.
    out.write( "220 test\r\n" );
    out.flush();
    // The loop update flushes after each command's reply is written.
    for ( String line; ( line = in.readLine() ) != null; out.flush() ) {
      String command = line.toUpperCase();
      if ( command.startsWith( "DATA" ) ) {
        out.write( "354 go on\r\n" );
        out.flush();
        // Reads until the lone "." ending DATA, dropping the extra leading dot that SMTP adds to
        // lines starting with ".".
        for ( String l; !".".equals( l = in.readLine() ); ) {
          data.write( ( ( l.startsWith( "." ) ? l.substring( 1 ) : l ) + "\r\n" ).getBytes( "ISO-8859-1" ) );
        }
        out.write( "250 queued\r\n" );
      } else if ( command.startsWith( "QUIT" ) ) {
        out.write( "221 bye\r\n" );
        out.flush();
        break;
      } else {
        // Every other command, such as EHLO, MAIL or RCPT, gets a plain 250 without checks.
        out.write( "250 ok\r\n" );
      }
    }
    socket.close();
  }

  @Test
  public void htmlMailWithAttachmentGoesThroughTheHostSettings() throws Exception {
    host();
    // Port 0 picks a free port, and the backlog of 1 suffices for the single connection.
    final ServerSocket server = new ServerSocket( 0, 1, InetAddress.getByName( "127.0.0.1" ) );
    // Set before sending so the mail goes to this stub.
    hostConfig.setProperty( "email.smtpPort", String.valueOf( server.getLocalPort() ) );
    final ByteArrayOutputStream data = new ByteArrayOutputStream();
    // The stub runs on its own thread because the send blocks until the SMTP exchange completes.
    Thread smtp = new Thread() {
      public void run() {
        try {
          serve( server.accept(), data );
        } catch ( Exception e ) {
          e.printStackTrace();
        }
      }
    };
    smtp.start();
    PentahoSystem.get( NotifyService.class ).notifyMailHtml( "boss@example.com", "Monthly report", "<b>Sales</b>",
        "report.csv", "region,amount;east,10".getBytes( "UTF-8" ) );
    // Waits up to ten seconds for the session, then closes the listening socket.
    smtp.join( 10000 );
    server.close();

    // Parses the captured DATA bytes back into a message with an empty session.
    MimeMessage mail = new MimeMessage( Session.getInstance( new Properties() ), new ByteArrayInputStream( data
        .toByteArray() ) );
    assertEquals( "Monthly report", mail.getSubject() );
    assertEquals( "boss@example.com", mail.getRecipients( Message.RecipientType.TO )[0].toString() );
    assertEquals( "Example Host <reports@example.com>", mail.getFrom()[0].toString() );
    StringBuilder parts = new StringBuilder();
    collect( mail, parts );
    // The HTML body is expected first, then the attachment with its text read as UTF-8.
    assertEquals( "text/html:<b>Sales</b>;report.csv:region,amount;east,10;", parts.toString() );
  }

  /** Each leaf part as "type:text;" (the body) or "filename:content;" (an attachment). */
  private static void collect( Part part, StringBuilder parts ) throws Exception {
    // Recurses into multipart content depth-first, keeping part order.
    if ( part.getContent() instanceof MimeMultipart ) {
      MimeMultipart multipart = (MimeMultipart) part.getContent();
      for ( int i = 0; i < multipart.getCount(); i++ ) {
        collect( multipart.getBodyPart( i ), parts );
      }
    } else if ( part.getFileName() != null ) {
      // MimeUtility.decodeText turns an encoded file name back into plain text.
      parts.append( javax.mail.internet.MimeUtility.decodeText( part.getFileName() ) ).append( ':' ).append( IOUtils
          .toString( part.getInputStream(), "UTF-8" ) ).append( ';' );
    } else {
      // Drops everything from the first ";", e.g. "text/html; charset=UTF-8" becomes "text/html".
      parts.append( part.getContentType().replaceAll( ";.*", "" ) ).append( ':' ).append( part.getContent() ).append( ';' );
    }
  }
}
