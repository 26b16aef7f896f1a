// Stand-in for the ETL library's ValueMetaNumber: only the members this plug-in calls.
package org.pentaho.di.core.row.value;

public class ValueMetaNumber extends ValueMetaBase {
  public ValueMetaNumber() {
    super(null, TYPE_NUMBER);
  }
}
