// Stand-in for the ETL library's ValueMeta: only the members this plug-in calls.
package org.pentaho.di.core.row;

import org.pentaho.di.core.row.value.ValueMetaBase;

public class ValueMeta extends ValueMetaBase {
  public ValueMeta(String name, int type) {
    super(name, type);
  }
}
