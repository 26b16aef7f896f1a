// Stand-in for the ETL library's ValueMetaBigNumber: only the members this plug-in calls.
package org.pentaho.di.core.row.value;

public class ValueMetaBigNumber extends ValueMetaBase {
  public ValueMetaBigNumber() {
    super(null, TYPE_BIGNUMBER);
  }
}
