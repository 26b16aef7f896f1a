// Stand-in for the host's user and role service; it also holds the example host's users, roles and role bindings.
package org.pentaho.platform.web.http.api.resources.services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.pentaho.platform.api.engine.IAuthorizationAction;
import org.pentaho.platform.api.engine.IAuthorizationPolicy;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.web.http.api.resources.LogicalRoleAssignment;
import org.pentaho.platform.web.http.api.resources.LogicalRoleAssignments;
import org.pentaho.platform.web.http.api.resources.RoleListWrapper;
import org.pentaho.platform.web.http.api.resources.Setting;
import org.pentaho.platform.web.http.api.resources.SystemRolesMap;
import org.pentaho.platform.web.http.api.resources.User;

/**
 * Keeps users, passwords and role bindings in static in-memory maps, unlike the host service,
 * which works through its user and role DAOs.
 */
public class UserRoleDaoService {
  public static final String ADMIN_ROLE = "Administrator";
  public static final String AUTHENTICATED_ROLE = "Authenticated";
  /** The host's own logical roles; the plugin's authorization actions are added when the host registers them. */
  static final Set<String> LOGICAL_ROLES = new LinkedHashSet<String>( Arrays.asList( "org.pentaho.repository.read",
      "org.pentaho.repository.create", "org.pentaho.repository.execute", "org.pentaho.security.publish",
      "org.pentaho.scheduler.manage", "org.pentaho.security.administerSecurity",
      "org.pentaho.platform.dataaccess.datasource.security.manage" ) );
  private static final Map<String, String> PASSWORDS = new LinkedHashMap<String, String>();
  private static final Map<String, Set<String>> USER_ROLES = new LinkedHashMap<String, Set<String>>();
  private static final Map<String, List<String>> BINDINGS = new LinkedHashMap<String, List<String>>();

  public static synchronized void addUser( String name, String password, List<String> roles ) {
    PASSWORDS.put( name, password );
    USER_ROLES.put( name, new LinkedHashSet<String>( roles ) );
    for ( String role : roles ) {
      if ( !BINDINGS.containsKey( role ) ) {
        BINDINGS.put( role, new ArrayList<String>() );
      }
    }
  }

  public static synchronized void bindRole( String role, List<String> logicalRoles ) {
    BINDINGS.put( role, new ArrayList<String>( logicalRoles ) );
  }

  public static void addLogicalRole( String logicalRole ) {
    LOGICAL_ROLES.add( logicalRole );
  }

  public static synchronized boolean checkPassword( String user, String password ) {
    return password != null && password.equals( PASSWORDS.get( user ) );
  }

  /** The runtime roles of a user, Authenticated included. */
  public static synchronized List<String> rolesOf( String user ) {
    Set<String> roles = new LinkedHashSet<String>();
    if ( USER_ROLES.containsKey( user ) ) {
      roles.addAll( USER_ROLES.get( user ) );
    }
    roles.add( AUTHENTICATED_ROLE );
    return new ArrayList<String>( roles );
  }

  /** The logical roles that the given runtime roles hold; the administrator role holds all of them. */
  public static synchronized Set<String> boundLogicalRoles( Collection<String> runtimeRoles ) {
    Set<String> result = new LinkedHashSet<String>();
    for ( String role : runtimeRoles ) {
      if ( ADMIN_ROLE.equals( role ) ) {
        result.addAll( LOGICAL_ROLES );
      } else if ( BINDINGS.containsKey( role ) ) {
        result.addAll( BINDINGS.get( role ) );
      }
    }
    return result;
  }

  private static void checkAdmin() {
    IAuthorizationPolicy policy = PentahoSystem.get( IAuthorizationPolicy.class );
    if ( policy == null || !policy.isAllowed( "org.pentaho.security.administerSecurity" ) ) {
      throw new SecurityException( "administrator permission required" );
    }
  }

  public void createUser( User user ) {
    checkAdmin();
    synchronized ( UserRoleDaoService.class ) {
      if ( PASSWORDS.containsKey( user.getUserName() ) ) {
        throw new IllegalStateException( "user exists: " + user.getUserName() );
      }
      addUser( user.getUserName(), user.getPassword(), new ArrayList<String>() );
    }
  }

  /** Adds the tab-separated roles to the user. */
  public void assignRolesToUser( String userName, String roleNames ) {
    checkAdmin();
    synchronized ( UserRoleDaoService.class ) {
      Set<String> roles = USER_ROLES.get( userName );
      if ( roles == null ) {
        throw new IllegalArgumentException( "no such user: " + userName );
      }
      for ( String role : roleNames.split( "\t" ) ) {
        if ( role.length() > 0 ) {
          roles.add( role );
        }
      }
    }
  }

  /** Deletes the tab-separated users. */
  public void deleteUsers( String userNames ) {
    checkAdmin();
    synchronized ( UserRoleDaoService.class ) {
      for ( String name : userNames.split( "\t" ) ) {
        PASSWORDS.remove( name );
        USER_ROLES.remove( name );
      }
    }
  }

  public RoleListWrapper getRolesForUser( String user ) {
    synchronized ( UserRoleDaoService.class ) {
      return new RoleListWrapper( USER_ROLES.containsKey( user ) ? new ArrayList<String>( USER_ROLES.get( user ) )
          : new ArrayList<String>() );
    }
  }

  public SystemRolesMap getRoleBindingStruct( String locale ) {
    checkAdmin();
    SystemRolesMap map = new SystemRolesMap();
    synchronized ( UserRoleDaoService.class ) {
      for ( String role : BINDINGS.keySet() ) {
        map.getAssignments().add( new LogicalRoleAssignment( role,
            new ArrayList<String>( boundLogicalRoles( Arrays.asList( role ) ) ), ADMIN_ROLE.equals( role ) ) );
      }
      for ( String logicalRole : LOGICAL_ROLES ) {
        map.getLocalizedRoleNames().add( new Setting( logicalRole, displayName( logicalRole, locale ) ) );
      }
    }
    return map;
  }

  private static String displayName( String logicalRole, String locale ) {
    for ( IAuthorizationAction action : PentahoSystem.getAll( IAuthorizationAction.class ) ) {
      if ( action.getName().equals( logicalRole ) ) {
        return action.getLocalizedDisplayName( locale );
      }
    }
    return logicalRole;
  }

  public void setLogicalRoles( LogicalRoleAssignments roleAssignments ) {
    checkAdmin();
    for ( LogicalRoleAssignment assignment : roleAssignments.getAssignments() ) {
      if ( !ADMIN_ROLE.equals( assignment.getRoleName() ) ) {
        bindRole( assignment.getRoleName(), assignment.getLogicalRoles() );
      }
    }
  }
}
