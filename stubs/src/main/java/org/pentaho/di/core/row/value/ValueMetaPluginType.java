// Stand-in for the ETL library's ValueMetaPluginType: only used as a plug-in type key.
package org.pentaho.di.core.row.value;

public class ValueMetaPluginType {
}
