// Stand-in for the host's well-known repository paths.
package org.pentaho.platform.repository2;

public class ClientRepositoryPaths {
  public static String getRootFolderPath() {
    return "/";
  }

  public static String getEtcFolderPath() {
    return "/etc";
  }
}
