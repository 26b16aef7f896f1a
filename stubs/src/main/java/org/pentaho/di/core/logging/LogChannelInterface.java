// Stand-in for the ETL library's LogChannelInterface: only the members this plug-in calls.
package org.pentaho.di.core.logging;

public interface LogChannelInterface {
  void logBasic(String message);
}
