/*
 * Sends HTML email through Spring's JavaMail sender, with an optional attachment. The instance
 * methods rebuild the sender from the platform's email configuration before every message, keeping
 * the sender, sender address and MIME-encoded display name in fields. The static method builds its
 * own sender from explicit arguments and shares no state with the instance. Both paths decode the
 * password the same way and set the same SMTP properties.
 */
package com.dallerix.modeler.auth;

import com.google.gwt.user.server.Base64Utils;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.pentaho.platform.api.email.IEmailConfiguration;
import org.pentaho.platform.api.email.IEmailService;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class NotifyService {
    /**
     * Looked up once, when the instance is created, using the session that is current at that
     * moment.
     */
    IEmailService service= PentahoSystem.get(IEmailService.class, "IEmailService", PentahoSessionHolder.getSession());
    private JavaMailSender mailSender;
    private String sendFrom;
    private String nick;
    /**
     * Strips an optional "ENC:" prefix, Base64-decodes the rest and reads the bytes as UTF-8. Any
     * failure, including a null password, returns the input unchanged, so a plain password that is
     * not valid Base64 can still pass through.
     */
    public static String decodePassword(String password) {
        String decoded;
        try {
            byte[] b;
            if (password.startsWith("ENC:")) {
                b = Base64Utils.fromBase64(password.substring(4, password.length()));
            } else {
                b = Base64Utils.fromBase64(password);
            }
            decoded = new String(b, "UTF-8");
        } catch (Exception e) {
            decoded = password;
        }
        return decoded;
    }

    public  void initConfig() {
        // Every value comes from the platform email configuration. A missing SMTP port would fail
        // at intValue.
        IEmailConfiguration emailConfig=service.getEmailConfig();
        initConfig(emailConfig.getUserId(), emailConfig.getFromName(), emailConfig.getSmtpHost(),
                emailConfig.getSmtpPort().intValue(), emailConfig.getSmtpProtocol(), emailConfig.getPassword(),
                emailConfig.isAuthenticate(), emailConfig.isUseStartTls(), emailConfig.isUseSsl(), emailConfig.isDebug());
    }

    @Async
    public  void initConfig(String from, String nick, String host, int port, String protocol, String password, boolean isAuth, boolean isStartTls, boolean isSSL, boolean isDebug) {
        sendFrom = from;
        this.nick = nick;
        try {
            // MIME-encodes the display name so that non-ASCII names are valid in the From header.
            // If encoding fails, the raw name is kept.
            this.nick = MimeUtility.encodeText(this.nick);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        JavaMailSenderImpl mailSender = new JavaMailSenderImpl();
        mailSender.setHost(host);
        mailSender.setUsername(from);
        mailSender.setPassword(decodePassword(password));
        mailSender.setPort(port);
        mailSender.setDefaultEncoding("UTF-8");

        Properties properties = new Properties();
        properties.put("mail.transport.protocol", protocol);
        // These settings become JavaMail session properties. The timeout is in milliseconds, so a
        // read blocks for at most 5 seconds.
        properties.put("mail.smtp.auth", isAuth);
        properties.put("mail.smtp.timeout", 5000);
        properties.put("mail.smtp.starttls.enable",isStartTls);
        properties.put("mail.smtp.socketFactory.fallback", "false");
        properties.put("mail.smtp.port", mailSender.getPort() );
        // The socket factory port always matches the SMTP port, and fallback to a plain socket is
        // turned off.
        properties.put("mail.smtp.socketFactory.port", mailSender.getPort());
        if (isSSL) {
            // SSL applies only when isSSL is set. Otherwise the default socket factory is used,
            // and STARTTLS depends on its own flag.
            properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        }
        properties.put("debug", isDebug);
        mailSender.setJavaMailProperties(properties);
        this.mailSender = mailSender;
    }

    @Async
    public  void notifyMailHtml(String sendTo, String subject, String html) throws MessagingException {
        // Same as the attachment version, with no attachment: the nulls skip the attachment step.
        notifyMailHtml(sendTo, subject, html, null, null);
    }

    @Async
    public  void notifyMailHtml(String sendTo, String subject, String html, String attachName, byte[] fileData) throws MessagingException {

        // Reloads the configuration on every send, so changes to the platform email settings apply
        // to the next message. This also sets mailSender, sendFrom and nick before they are read
        // below.
        initConfig();
        MimeMessage msg = mailSender.createMimeMessage();
        // Multipart mode, which addAttachment needs.
        MimeMessageHelper helper = new MimeMessageHelper(msg, true);

        // Builds a From header in the form "Name <address>" from the encoded display name and the
        // configured user id.
        helper.setFrom(new InternetAddress(nick + " <" + sendFrom + ">"));
        helper.setTo(sendTo);
        helper.setSubject(subject);
        helper.setText(html, true);
        // The file is attached only when both the name and the data are given. One without the
        // other is ignored.
        if (attachName != null && fileData != null) {
            try {
                // The file name is encoded as UTF-8 in Base64, so non-ASCII names survive in the
                // MIME header.
                helper.addAttachment(MimeUtility.encodeText(attachName, "utf-8", "B"), new ByteArrayResource(fileData));
            } catch (UnsupportedEncodingException ignore) {
                ignore.printStackTrace();
            }
        }
        mailSender.send(msg);
    }

    /**
     * Standalone version of the send, built entirely from its arguments: it creates a fresh sender
     * for each call and reads no instance field and no platform configuration.
     */
    public static void notifyMailHtml(String from, String nick, String host, int port, String protocol, String password, boolean isAuth, boolean isStartTls, boolean isSSL, boolean isDebug, String sendTo, String subject, String html, String attachName, byte[] fileData) throws MessagingException {

        try {
            nick = MimeUtility.encodeText(nick);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        JavaMailSenderImpl mailSender = new JavaMailSenderImpl();
        mailSender.setHost(host);
        mailSender.setUsername(from);
        mailSender.setPassword(decodePassword(password));
        mailSender.setPort(port);
        mailSender.setDefaultEncoding("UTF-8");

        Properties properties = new Properties();
        properties.put("mail.transport.protocol", protocol);
        properties.put("mail.smtp.auth", isAuth);
        properties.put("mail.smtp.timeout", 5000);
        properties.put("mail.smtp.starttls.enable", isStartTls);
        properties.put("mail.smtp.socketFactory.fallback", "false");
        properties.put("mail.smtp.port", mailSender.getPort() );
        properties.put("mail.smtp.socketFactory.port", mailSender.getPort());
        if (isSSL) {
            properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        }
        properties.put("debug", isDebug);
        mailSender.setJavaMailProperties(properties);

        MimeMessage msg = mailSender.createMimeMessage();
        MimeMessageHelper helper = new MimeMessageHelper(msg, true);

        // The sender address here is the from argument, which is also used as the SMTP user name.
        helper.setFrom(new InternetAddress(nick + " <" + from + ">"));
        helper.setTo(sendTo);
        helper.setSubject(subject);
        helper.setText(html, true);
        if (attachName != null && fileData != null) {
            try {
                helper.addAttachment(MimeUtility.encodeText(attachName, "utf-8", "B"), new ByteArrayResource(fileData));
            } catch (UnsupportedEncodingException ignore) {
                ignore.printStackTrace();
            }
        }
        // Delivery errors are not caught and reach the caller.
        mailSender.send(msg);
    }
}
