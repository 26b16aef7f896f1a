// Stand-in for the ETL library's VariableSpace: only the members this plug-in calls.
package org.pentaho.di.core.variables;

public interface VariableSpace {
  String getVariable(String name, String defaultValue);

  void setVariable(String name, String value);
}
