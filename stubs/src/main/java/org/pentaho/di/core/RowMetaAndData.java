// Stand-in for the ETL library's RowMetaAndData: only the members this plug-in calls.
package org.pentaho.di.core;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaFactory;

/** Field metas and values in the order added; values keep whatever class the caller gave. */
public class RowMetaAndData {
  private final RowMeta rowMeta = new RowMeta();
  private final List<Object> data = new ArrayList<>();

  public void addValue(ValueMetaInterface meta, Object value) {
    if (meta == null) {
      throw new IllegalArgumentException("value meta must not be null");
    }
    rowMeta.addValueMeta(meta);
    data.add(value);
  }

  public void addValue(String name, int type, Object value) {
    addValue(ValueMetaFactory.createValueMeta(name, type), value);
  }

  public RowMetaInterface getRowMeta() {
    return rowMeta;
  }

  public Object[] getData() {
    return data.toArray();
  }

  public int size() {
    return data.size();
  }

  public ValueMetaInterface getValueMeta(int index) {
    return rowMeta.getValueMeta(index);
  }

  @Override
  public String toString() {
    return rowMeta + "=" + data;
  }
}
