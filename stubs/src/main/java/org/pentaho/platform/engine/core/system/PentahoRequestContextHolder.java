// Stand-in for the host's request context holder: the web application's context path.
package org.pentaho.platform.engine.core.system;

import org.pentaho.platform.api.engine.IPentahoRequestContext;

public class PentahoRequestContextHolder {
  private static String contextPath = "/pentaho";

  public static void setContextPath( String path ) {
    contextPath = path;
  }

  public static IPentahoRequestContext getRequestContext() {
    return new IPentahoRequestContext() {
      public String getContextPath() {
        return contextPath;
      }
    };
  }
}
