/*
 * Enumerates datasource kinds: SQL, OLAP, CSV, XML, plus NONE.
 */
package com.dallerix.modeler.datasource;

public enum DatasourceType {
  SQL, OLAP, CSV, XML, NONE
}
