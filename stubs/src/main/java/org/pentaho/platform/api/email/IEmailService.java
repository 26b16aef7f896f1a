// Stand-in for the host's IEmailService: only the member this plug-in calls.
package org.pentaho.platform.api.email;

public interface IEmailService {
  IEmailConfiguration getEmailConfig();
}
