// Stand-in for the host's SecurityHelper: runs code as another user on Spring Security's context.
package org.pentaho.platform.engine.security;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.engine.core.system.UserSession;
import org.pentaho.platform.util.messages.LocaleHelper;
import org.pentaho.platform.web.http.api.resources.services.UserRoleDaoService;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

public class SecurityHelper {
  private static final SecurityHelper INSTANCE = new SecurityHelper();

  public static SecurityHelper getInstance() {
    return INSTANCE;
  }

  /** An authenticated token for the user, with the user's runtime roles as authorities. */
  public Authentication createAuthentication( String userName ) {
    List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
    for ( String role : UserRoleDaoService.rolesOf( userName ) ) {
      authorities.add( new SimpleGrantedAuthority( role ) );
    }
    return new UsernamePasswordAuthenticationToken( userName, null, authorities );
  }

  public <T> T runAsUser( String userName, Callable<T> callable ) throws Exception {
    return runAs( new UserSession( userName, UUID.randomUUID().toString(), LocaleHelper.getLocale(), true, null ),
        createAuthentication( userName ), callable );
  }

  /** Runs as the host's administrator user. */
  public <T> T runAsSystem( Callable<T> callable ) throws Exception {
    return runAsUser( PentahoSystem.get( String.class, "singleTenantAdminUserName", null ), callable );
  }

  public <T> T runAsAnonymous( Callable<T> callable ) throws Exception {
    String user = PentahoSystem.getSystemSetting( "anonymous-authentication/anonymous-user", "anonymousUser" );
    String role = PentahoSystem.getSystemSetting( "anonymous-authentication/anonymous-role", "Anonymous" );
    List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
    authorities.add( new SimpleGrantedAuthority( role ) );
    return runAs( new UserSession( user, UUID.randomUUID().toString(), LocaleHelper.getLocale(), false, null ),
        new AnonymousAuthenticationToken( "anonymous", user, authorities ), callable );
  }

  private <T> T runAs( IPentahoSession session, Authentication auth, Callable<T> callable ) throws Exception {
    IPentahoSession oldSession = PentahoSessionHolder.getSession();
    Authentication oldAuth = SecurityContextHolder.getContext().getAuthentication();
    PentahoSessionHolder.setSession( session );
    SecurityContextHolder.getContext().setAuthentication( auth );
    try {
      return callable.call();
    } finally {
      PentahoSessionHolder.setSession( oldSession );
      SecurityContextHolder.getContext().setAuthentication( oldAuth );
    }
  }
}
