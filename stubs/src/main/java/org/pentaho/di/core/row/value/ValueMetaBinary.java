// Stand-in for the ETL library's ValueMetaBinary: only the members this plug-in calls.
package org.pentaho.di.core.row.value;

public class ValueMetaBinary extends ValueMetaBase {
  public ValueMetaBinary() {
    super(null, TYPE_BINARY);
  }
}
