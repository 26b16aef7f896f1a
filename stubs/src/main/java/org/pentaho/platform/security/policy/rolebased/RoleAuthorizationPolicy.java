// Stand-in for the host's role-based authorization policy: an action is allowed when a role of the signed-in user is bound to it.
package org.pentaho.platform.security.policy.rolebased;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.platform.api.engine.IAuthorizationPolicy;
import org.pentaho.platform.web.http.api.resources.services.UserRoleDaoService;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Reads role bindings from the static in-memory store of the UserRoleDaoService stub, unlike the
 * host policy, which gets them from its role binding DAO.
 */
public class RoleAuthorizationPolicy implements IAuthorizationPolicy {
  public boolean isAllowed( String actionName ) {
    return getAllowedActions( null ).contains( actionName );
  }

  public List<String> getAllowedActions( String actionNamespace ) {
    List<String> roles = new ArrayList<String>();
    Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    if ( auth != null ) {
      for ( GrantedAuthority authority : auth.getAuthorities() ) {
        roles.add( authority.getAuthority() );
      }
    }
    List<String> allowed = new ArrayList<String>();
    for ( String action : UserRoleDaoService.boundLogicalRoles( roles ) ) {
      if ( actionNamespace == null || action.startsWith( actionNamespace ) ) {
        allowed.add( action );
      }
    }
    return allowed;
  }
}
