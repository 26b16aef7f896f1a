// Stand-in for the host's IEmailConfiguration: the email settings this plug-in reads.
package org.pentaho.platform.api.email;

public interface IEmailConfiguration {
  String getSmtpHost();

  Integer getSmtpPort();

  String getSmtpProtocol();

  boolean isAuthenticate();

  boolean isUseStartTls();

  boolean isUseSsl();

  boolean isDebug();

  String getUserId();

  String getPassword();

  String getFromName();
}
