// Stand-in for the ETL library's ValueMetaBoolean: only the members this plug-in calls.
package org.pentaho.di.core.row.value;

public class ValueMetaBoolean extends ValueMetaBase {
  public ValueMetaBoolean() {
    super(null, TYPE_BOOLEAN);
  }
}
