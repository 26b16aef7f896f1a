// Stand-in for the ETL library's ValueMetaTimestamp: only the members this plug-in calls.
package org.pentaho.di.core.row.value;

public class ValueMetaTimestamp extends ValueMetaBase {
  public ValueMetaTimestamp() {
    super(null, TYPE_TIMESTAMP);
  }

  public ValueMetaTimestamp(String name) {
    super(name, TYPE_TIMESTAMP);
  }
}
