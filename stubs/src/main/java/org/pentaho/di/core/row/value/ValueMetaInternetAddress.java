// Stand-in for the ETL library's ValueMetaInternetAddress: only the members this plug-in calls.
package org.pentaho.di.core.row.value;

public class ValueMetaInternetAddress extends ValueMetaBase {
  public ValueMetaInternetAddress() {
    super(null, TYPE_INET);
  }
}
