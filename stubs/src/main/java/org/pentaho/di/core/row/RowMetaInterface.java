// Stand-in for the ETL library's RowMetaInterface: only the members this plug-in calls.
package org.pentaho.di.core.row;

import java.util.List;

public interface RowMetaInterface {
  int size();

  boolean isEmpty();

  ValueMetaInterface getValueMeta(int index);

  void addValueMeta(ValueMetaInterface meta);

  List<ValueMetaInterface> getValueMetaList();

  String[] getFieldNames();
}
