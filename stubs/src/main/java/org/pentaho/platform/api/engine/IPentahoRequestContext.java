// Stand-in for the host's request context interface.
package org.pentaho.platform.api.engine;

public interface IPentahoRequestContext {
  String getContextPath();
}
