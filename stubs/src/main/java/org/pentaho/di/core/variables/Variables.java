// Stand-in for the ETL library's Variables: only the members this plug-in calls.
package org.pentaho.di.core.variables;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Own values first, then JVM system properties, then the given default. */
public class Variables implements VariableSpace {
  private final Map<String, String> values = new ConcurrentHashMap<>();

  public String getVariable(String name, String defaultValue) {
    String v = values.get(name);
    if (v == null) {
      v = System.getProperty(name);
    }
    return v == null ? defaultValue : v;
  }

  public void setVariable(String name, String value) {
    if (value == null) {
      values.remove(name);
    } else {
      values.put(name, value);
    }
  }
}
