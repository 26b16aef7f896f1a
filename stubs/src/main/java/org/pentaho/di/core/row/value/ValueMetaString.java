// Stand-in for the ETL library's ValueMetaString: only the members this plug-in calls.
package org.pentaho.di.core.row.value;

public class ValueMetaString extends ValueMetaBase {
  public ValueMetaString() {
    super(null, TYPE_STRING);
  }
}
