// Stand-in for the host's repository web service: trees of the repository as DTOs.
package org.pentaho.platform.repository2.unified.webservices;

import org.pentaho.platform.api.engine.IAuthorizationPolicy;
import org.pentaho.platform.api.repository2.unified.IUnifiedRepository;
import org.pentaho.platform.api.repository2.unified.RepositoryFileTree;
import org.pentaho.platform.api.repository2.unified.RepositoryRequest;
import org.pentaho.platform.api.repository2.unified.webservices.RepositoryFileTreeDto;
import org.pentaho.platform.engine.core.system.PentahoSystem;

public class DefaultUnifiedRepositoryWebService {
  protected IUnifiedRepository repo;

  public DefaultUnifiedRepositoryWebService() {
    repo = PentahoSystem.get( IUnifiedRepository.class );
    if ( repo == null ) {
      throw new IllegalStateException( "no repository registered" );
    }
  }

  /** The tree of the request; users who may not administer security never see the system folders. */
  public RepositoryFileTreeDto getTreeFromRequest( RepositoryRequest request ) {
    if ( !PentahoSystem.get( IAuthorizationPolicy.class ).isAllowed( "org.pentaho.security.administerSecurity" ) ) {
      request.setIncludeSystemFolders( false );
    }
    RepositoryFileTree tree = repo.getTree( request );
    return tree == null ? null : new RepositoryFileTreeAdapter( request ).marshal( tree );
  }
}
