// Stand-in for the host's ACL helper: sets or resets the ACL of a (catalog) folder in the repository.
package org.pentaho.platform.repository2.unified.jcr;

import org.pentaho.platform.api.repository2.unified.IAclNodeHelper;
import org.pentaho.platform.api.repository2.unified.IUnifiedRepository;
import org.pentaho.platform.api.repository2.unified.RepositoryFile;
import org.pentaho.platform.api.repository2.unified.RepositoryFileAcl;

public class JcrAclNodeHelper implements IAclNodeHelper {
  private final IUnifiedRepository repository;

  public JcrAclNodeHelper( IUnifiedRepository repository ) {
    this.repository = repository;
  }

  /** A null ACL makes the file inherit its folder's entries again. */
  public void setAclFor( RepositoryFile file, RepositoryFileAcl acl ) {
    repository.updateAcl( file.getId(), acl != null ? acl : new RepositoryFileAcl( file.getOwner(), true, null ) );
  }

  public void removeAclFor( RepositoryFile file ) {
    setAclFor( file, null );
  }
}
