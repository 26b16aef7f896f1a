// Stand-in for the ETL library's ValueMetaFactory: only the members this plug-in calls.
package org.pentaho.di.core.row.value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.pentaho.di.core.row.ValueMetaInterface;

public class ValueMetaFactory {
  /** One fresh prototype per value type, in a mutable list. */
  public static List<ValueMetaInterface> getValueMetaPluginClasses() {
    return new ArrayList<ValueMetaInterface>(Arrays.asList(new ValueMetaNumber(), new ValueMetaString(),
        new ValueMetaDate(), new ValueMetaBoolean(), new ValueMetaInteger(), new ValueMetaBigNumber(),
        new ValueMetaBinary(), new ValueMetaTimestamp(), new ValueMetaInternetAddress()));
  }

  public static ValueMetaInterface createValueMeta(String name, int type) {
    ValueMetaBase v;
    switch (type) {
      case ValueMetaInterface.TYPE_NUMBER: v = new ValueMetaNumber(); break;
      case ValueMetaInterface.TYPE_STRING: v = new ValueMetaString(); break;
      case ValueMetaInterface.TYPE_DATE: v = new ValueMetaDate(); break;
      case ValueMetaInterface.TYPE_BOOLEAN: v = new ValueMetaBoolean(); break;
      case ValueMetaInterface.TYPE_INTEGER: v = new ValueMetaInteger(); break;
      case ValueMetaInterface.TYPE_BIGNUMBER: v = new ValueMetaBigNumber(); break;
      case ValueMetaInterface.TYPE_BINARY: v = new ValueMetaBinary(); break;
      case ValueMetaInterface.TYPE_TIMESTAMP: v = new ValueMetaTimestamp(); break;
      case ValueMetaInterface.TYPE_INET: v = new ValueMetaInternetAddress(); break;
      // Serializable and unknown codes get a plain ValueMetaBase in this stub, while the library's
      // factory throws KettlePluginException for an unregistered type.
      default: v = new ValueMetaBase(null, type);
    }
    v.setName(name);
    return v;
  }
}
