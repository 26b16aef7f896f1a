// Stand-in for the ETL library's ValueMetaInteger: only the members this plug-in calls.
package org.pentaho.di.core.row.value;

public class ValueMetaInteger extends ValueMetaBase {
  public ValueMetaInteger() {
    super(null, TYPE_INTEGER);
  }
}
