// Stand-in for the host's parsed OLAP schema; the plug-in only passes it on (always null).
package org.pentaho.platform.plugin.action.mondrian.catalog;

public class MondrianSchema {
}
