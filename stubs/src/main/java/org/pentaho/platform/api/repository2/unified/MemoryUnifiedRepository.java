// Stand-in for the host's repository: an in-memory tree; every call checks the ACLs of the signed-in user
// (the host's administrator role may do everything).
package org.pentaho.platform.api.repository2.unified;

import static org.pentaho.platform.api.repository2.unified.RepositoryFileAcl.ACL_MANAGEMENT;
import static org.pentaho.platform.api.repository2.unified.RepositoryFileAcl.ALL;
import static org.pentaho.platform.api.repository2.unified.RepositoryFileAcl.DELETE;
import static org.pentaho.platform.api.repository2.unified.RepositoryFileAcl.READ;
import static org.pentaho.platform.api.repository2.unified.RepositoryFileAcl.ROLE;
import static org.pentaho.platform.api.repository2.unified.RepositoryFileAcl.USER;
import static org.pentaho.platform.api.repository2.unified.RepositoryFileAcl.WRITE;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.repository2.unified.jcr.JcrRepositoryFileUtils;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

public class MemoryUnifiedRepository implements IUnifiedRepository {
  private final Map<String, RepositoryFile> byId = new HashMap<String, RepositoryFile>();
  private final RepositoryFile root;

  /** Seeds /, /public, /home/<user> (owned by the user), /etc, /etc/mondrian and /etc/mondrian.properties. */
  public MemoryUnifiedRepository( String admin, Collection<String> users, byte[] engineProperties ) {
    root = add( null, "", true, acl( admin, false, new RepositoryFileAcl.Ace( "Authenticated", ROLE, Arrays.asList(
        READ ), false ) ) );
    add( root, "public", true, acl( admin, false, root.acl.getAces().get( 0 ) ) );
    RepositoryFile home = add( root, "home", true, acl( admin, false, root.acl.getAces().get( 0 ) ) );
    for ( String user : users ) {
      add( home, user, true, acl( user, false, new RepositoryFileAcl.Ace( user, USER, Arrays.asList( ALL ), false ) ) );
    }
    RepositoryFile etc = add( root, "etc", true, acl( admin, false ) );
    add( etc, "mondrian", true, acl( admin, true ) );
    add( etc, "mondrian.properties", false, acl( admin, true ) ).data = engineProperties;
  }

  private static RepositoryFileAcl acl( String owner, boolean inheriting, RepositoryFileAcl.Ace... aces ) {
    return new RepositoryFileAcl( owner, inheriting, new ArrayList<RepositoryFileAcl.Ace>( Arrays.asList( aces ) ) );
  }

  private RepositoryFile add( RepositoryFile parent, String name, boolean folder, RepositoryFileAcl acl ) {
    RepositoryFile f = new RepositoryFile( parent, name, folder, acl );
    byId.put( f.id, f );
    return f;
  }

  private static boolean allowed( RepositoryFile f, int permission ) {
    Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    if ( auth == null ) {
      return false;
    }
    Set<String> roles = new HashSet<String>();
    for ( GrantedAuthority authority : auth.getAuthorities() ) {
      roles.add( authority.getAuthority() );
    }
    if ( roles.contains( PentahoSystem.get( String.class, "singleTenantAdminAuthorityName", null ) ) ) {
      return true;
    }
    for ( RepositoryFile x = f; x != null; x = x.parent ) {
      if ( x.acl.grants( auth.getName(), roles, permission ) ) {
        return true;
      } else if ( !x.acl.isEntriesInheriting() ) {
        return false;
      }
    }
    return false;
  }

  private static RepositoryFile check( RepositoryFile f, int permission ) {
    if ( !allowed( f, permission ) ) {
      throw new UnifiedRepositoryAccessDeniedException( "access denied: " + f.getPath() );
    }
    return f;
  }

  private static String user() {
    return SecurityContextHolder.getContext().getAuthentication().getName();
  }

  private RepositoryFile find( String path ) {
    RepositoryFile f = path == null ? null : root;
    for ( String name : path == null ? new String[0] : path.split( "/" ) ) {
      if ( name.length() > 0 && f != null ) {
        f = child( f, name );
      }
    }
    return f;
  }

  private static RepositoryFile child( RepositoryFile folder, String name ) {
    for ( RepositoryFile c : folder.children ) {
      if ( c.name.equals( name ) ) {
        return c;
      }
    }
    return null;
  }

  private RepositoryFile existing( Serializable id ) {
    RepositoryFile f = byId.get( String.valueOf( id ) );
    if ( f == null ) {
      throw new IllegalArgumentException( "no such file: " + id );
    }
    return f;
  }

  private RepositoryFile folder( String path ) {
    RepositoryFile f = find( path );
    if ( f == null || !f.folder ) {
      throw new IllegalArgumentException( "no such folder: " + path );
    }
    return f;
  }

  public synchronized RepositoryFile getFile( String path ) {
    RepositoryFile f = find( path );
    return f != null && allowed( f, READ ) ? f : null;
  }

  public synchronized RepositoryFile getFileById( Serializable id ) {
    RepositoryFile f = byId.get( String.valueOf( id ) );
    return f != null && allowed( f, READ ) ? f : null;
  }

  public synchronized List<RepositoryFile> getChildren( Serializable folderId ) {
    List<RepositoryFile> children = new ArrayList<RepositoryFile>();
    for ( RepositoryFile c : check( existing( folderId ), READ ).children ) {
      if ( allowed( c, READ ) ) {
        children.add( c );
      }
    }
    return children;
  }

  public synchronized RepositoryFileTree getTree( RepositoryRequest request ) {
    RepositoryFile f = getFile( request.getPath() );
    return f == null ? null : tree( f, request, request.getDepth() );
  }

  private RepositoryFileTree tree( RepositoryFile f, RepositoryRequest request, int depth ) {
    List<RepositoryFileTree> children = new ArrayList<RepositoryFileTree>();
    for ( RepositoryFile c : depth > 0 ? f.children : new ArrayList<RepositoryFile>() ) {
      boolean system = f == root && c.name.equals( "etc" ) && !request.isIncludeSystemFolders();
      if ( !system && allowed( c, READ ) && request.accepts( c, true ) ) {
        children.add( tree( c, request, depth - 1 ) );
      }
    }
    return new RepositoryFileTree( f, children );
  }

  public synchronized <T> T getDataForRead( Serializable id, Class<T> dataClass ) {
    Object data = check( existing( id ), READ ).data;
    return dataClass.isInstance( data ) ? dataClass.cast( data ) : null;
  }

  public synchronized RepositoryFile createFile( Serializable parentFolderId, String name, boolean folder, Object data,
                                                 RepositoryFileAcl acl ) {
    RepositoryFile parent = check( existing( parentFolderId ), WRITE );
    JcrRepositoryFileUtils.checkName( name );
    if ( !parent.folder || child( parent, name ) != null ) {
      throw new IllegalArgumentException( "cannot create " + parent.getPath() + "/" + name );
    }
    RepositoryFile f = add( parent, name, folder, acl != null ? acl : acl( user(), true ) );
    f.data = data;
    return f;
  }

  public synchronized RepositoryFile updateFile( Serializable id, Object data ) {
    RepositoryFile f = check( existing( id ), WRITE );
    f.data = data;
    f.lastModifiedDate = new Date();
    return f;
  }

  /**
   * The version message is ignored here, whereas the host's repository can record it as the
   * comment of a new version when the file is versioned.
   */
  public synchronized void deleteFile( Serializable id, boolean permanent, String versionMessage ) {
    RepositoryFile f = check( existing( id ), DELETE );
    if ( f.parent == null ) {
      throw new IllegalArgumentException( "the root cannot be deleted" );
    }
    f.parent.children.remove( f );
    if ( permanent ) {
      forget( f );
    } else {
      f.deletedDate = new Date();
    }
  }

  private void forget( RepositoryFile f ) {
    byId.remove( f.id );
    for ( RepositoryFile c : f.children ) {
      forget( c );
    }
  }

  public synchronized RepositoryFile moveFile( Serializable id, String destFolderPath, String newName ) {
    RepositoryFile f = check( existing( id ), DELETE );
    RepositoryFile dest = check( folder( destFolderPath ), WRITE );
    String name = newName == null ? f.name : newName;
    JcrRepositoryFileUtils.checkName( name );
    for ( RepositoryFile x = dest; x != null; x = x.parent ) {
      if ( x == f || child( dest, name ) != null ) {
        throw new IllegalArgumentException( "cannot move " + f.getPath() + " to " + destFolderPath + "/" + name );
      }
    }
    f.parent.children.remove( f );
    f.parent = dest;
    dest.children.add( f );
    f.name = name;
    f.lastModifiedDate = new Date();
    return f;
  }

  public synchronized RepositoryFile copyFile( Serializable id, String destFolderPath, String newName ) {
    RepositoryFile f = check( existing( id ), READ );
    RepositoryFile dest = check( folder( destFolderPath ), WRITE );
    String name = newName == null ? f.name : newName;
    if ( child( dest, name ) != null ) {
      throw new IllegalArgumentException( "exists: " + destFolderPath + "/" + name );
    }
    return copy( f, dest, name );
  }

  private RepositoryFile copy( RepositoryFile f, RepositoryFile dest, String name ) {
    RepositoryFile c = add( dest, name, f.folder, acl( user(), true ) );
    c.data = f.data instanceof byte[] ? ( (byte[]) f.data ).clone() : f.data;
    c.metadata.putAll( f.metadata );
    for ( Map.Entry<String, Properties> e : f.localeProperties.entrySet() ) {
      c.localeProperties.put( e.getKey(), (Properties) e.getValue().clone() );
    }
    for ( RepositoryFile child : new ArrayList<RepositoryFile>( f.children ) ) {
      if ( allowed( child, READ ) ) {
        copy( child, c, child.name );
      }
    }
    return c;
  }

  public synchronized List<RepositoryFile> getDeletedFiles() {
    List<RepositoryFile> deleted = new ArrayList<RepositoryFile>();
    for ( RepositoryFile f : byId.values() ) {
      if ( f.deletedDate != null && allowed( f, READ ) ) {
        deleted.add( f );
      }
    }
    return deleted;
  }

  public synchronized RepositoryFileAcl getAcl( Serializable id ) {
    return check( existing( id ), READ ).acl;
  }

  public synchronized void updateAcl( Serializable id, RepositoryFileAcl acl ) {
    check( existing( id ), ACL_MANAGEMENT ).acl = acl;
  }

  public synchronized boolean hasAccess( String path, int permission ) {
    RepositoryFile f = find( path );
    return f != null && allowed( f, permission );
  }

  public synchronized Map<String, Serializable> getFileMetadata( Serializable id ) {
    return new HashMap<String, Serializable>( check( existing( id ), READ ).metadata );
  }

  public synchronized void setFileMetadata( Serializable id, Map<String, Serializable> metadata ) {
    RepositoryFile f = check( existing( id ), WRITE );
    f.metadata.clear();
    f.metadata.putAll( metadata );
  }

  public synchronized Properties getLocalePropertiesForFileById( Serializable id, String locale ) {
    Properties p = check( existing( id ), READ ).localeProperties.get( locale );
    return p == null ? new Properties() : (Properties) p.clone();
  }

  public synchronized void setLocalePropertiesForFile( Serializable id, String locale, Properties properties ) {
    check( existing( id ), WRITE ).localeProperties.put( locale, (Properties) properties.clone() );
  }
}
