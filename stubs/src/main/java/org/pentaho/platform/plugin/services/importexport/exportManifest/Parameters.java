// Stand-in for the host's manifest parameters: a string map.
package org.pentaho.platform.plugin.services.importexport.exportManifest;

import java.util.LinkedHashMap;

public class Parameters extends LinkedHashMap<String, String> {
}
