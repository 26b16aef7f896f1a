// Stand-in for the ETL library's RowMeta: only the members this plug-in calls.
package org.pentaho.di.core.row;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RowMeta implements RowMetaInterface {
  private final List<ValueMetaInterface> metas = new ArrayList<>();

  public int size() {
    return metas.size();
  }

  public boolean isEmpty() {
    return metas.isEmpty();
  }

  public ValueMetaInterface getValueMeta(int index) {
    return metas.get(index);
  }

  /** A null meta (a column no value-meta type recognised) is skipped. */
  public void addValueMeta(ValueMetaInterface meta) {
    if (meta != null) {
      metas.add(meta);
    }
  }

  public List<ValueMetaInterface> getValueMetaList() {
    return Collections.unmodifiableList(metas);
  }

  public String[] getFieldNames() {
    String[] names = new String[metas.size()];
    for (int i = 0; i < names.length; i++) {
      names[i] = metas.get(i).getName();
    }
    return names;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("[");
    for (ValueMetaInterface m : metas) {
      sb.append(sb.length() > 1 ? ", " : "").append(m);
    }
    return sb.append("]").toString();
  }
}
