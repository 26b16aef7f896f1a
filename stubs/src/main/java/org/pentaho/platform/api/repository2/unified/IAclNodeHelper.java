// Stand-in for the host's ACL helper interface (used for OLAP catalog folders).
package org.pentaho.platform.api.repository2.unified;

public interface IAclNodeHelper {
  void setAclFor( RepositoryFile file, RepositoryFileAcl acl );

  void removeAclFor( RepositoryFile file );
}
