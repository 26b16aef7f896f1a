// Stand-in for the host's DatabaseType: only the members this plug-in calls.
package org.pentaho.database.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DatabaseType implements IDatabaseType, Serializable {
  private static final String[][] KNOWN = { { "PostgreSQL", "POSTGRESQL" }, { "MySQL", "MYSQL" },
      { "Oracle", "ORACLE" }, { "Hypersonic", "HYPERSONIC" }, { "H2", "H2" }, { "Generic database", "GENERIC" } };

  private String name;
  private String shortName;

  DatabaseType() {
    // for JAXB
  }

  public DatabaseType(String name, String shortName) {
    this.name = name;
    this.shortName = shortName;
  }

  /** A known type by name or short name, in any case; an unknown text makes a type of its own. */
  public static DatabaseType of(String nameOrShortName) {
    String s = nameOrShortName == null ? "" : nameOrShortName.trim();
    for (String[] k : KNOWN) {
      if (k[0].equalsIgnoreCase(s) || k[1].equalsIgnoreCase(s)) {
        return new DatabaseType(k[0], k[1]);
      }
    }
    return new DatabaseType(s, s.toUpperCase(java.util.Locale.ROOT));
  }

  public String getName() {
    return name;
  }

  public String getShortName() {
    return shortName;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof IDatabaseType && shortName != null && shortName.equals(((IDatabaseType) o).getShortName());
  }

  @Override
  public int hashCode() {
    return shortName == null ? 0 : shortName.hashCode();
  }

  @Override
  public String toString() {
    return name;
  }
}
