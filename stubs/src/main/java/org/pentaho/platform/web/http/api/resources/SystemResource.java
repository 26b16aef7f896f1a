// Stand-in for the host's system resource: only the locale override.
package org.pentaho.platform.web.http.api.resources;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.LocaleUtils;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.util.messages.LocaleHelper;

public class SystemResource {
  public Response setLocaleOverride( String locale ) {
    LocaleHelper.setLocale( LocaleUtils.toLocale( locale.replace( '-', '_' ) ) );
    if ( PentahoSessionHolder.getSession() != null ) {
      PentahoSessionHolder.getSession().setAttribute( "locale_override", locale );
    }
    return Response.ok( locale ).build();
  }
}
