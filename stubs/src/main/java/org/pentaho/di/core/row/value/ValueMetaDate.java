// Stand-in for the ETL library's ValueMetaDate: only the members this plug-in calls.
package org.pentaho.di.core.row.value;

public class ValueMetaDate extends ValueMetaBase {
  public ValueMetaDate() {
    super(null, TYPE_DATE);
  }
}
