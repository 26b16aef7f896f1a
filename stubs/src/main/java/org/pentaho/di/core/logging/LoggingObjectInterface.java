// Stand-in for the ETL library's LoggingObjectInterface: only used as the type of a parent object.
package org.pentaho.di.core.logging;

public interface LoggingObjectInterface {
}
