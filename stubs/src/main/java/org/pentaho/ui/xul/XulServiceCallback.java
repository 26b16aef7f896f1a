// Stand-in for the UI toolkit's service callback interface.
package org.pentaho.ui.xul;

public interface XulServiceCallback<T> {
  void success( T retVal );

  void error( String message, Throwable error );
}
