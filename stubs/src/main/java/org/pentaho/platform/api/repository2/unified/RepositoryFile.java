// Stand-in for the host's repository file: a node of the in-memory repository (MemoryUnifiedRepository).
package org.pentaho.platform.api.repository2.unified;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Unlike the library's immutable RepositoryFile, this node is the repository's live record: moves,
 * updates and deletes change its fields in place, so a reference a caller holds sees those later
 * changes.
 */
public class RepositoryFile {
  public static final String HIDDEN_KEY = "_PERM_HIDDEN";
  final String id = UUID.randomUUID().toString();
  final boolean folder;
  final List<RepositoryFile> children = new ArrayList<RepositoryFile>();
  final Map<String, Serializable> metadata = new LinkedHashMap<String, Serializable>();
  final Map<String, Properties> localeProperties = new HashMap<String, Properties>();
  final Date createdDate = new Date();
  String name;
  RepositoryFile parent;
  Object data;
  RepositoryFileAcl acl;
  Date lastModifiedDate = createdDate;
  Date deletedDate;

  RepositoryFile( RepositoryFile parent, String name, boolean folder, RepositoryFileAcl acl ) {
    this.parent = parent;
    this.name = name;
    this.folder = folder;
    this.acl = acl;
    if ( parent != null ) {
      parent.children.add( this );
    }
  }

  public Serializable getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  /** The path; a file in the trash keeps the path it was deleted from. */
  public String getPath() {
    return parent == null ? "/" : ( parent.parent == null ? "" : parent.getPath() ) + "/" + name;
  }

  /** The title of the default locale properties, else the name. */
  public String getTitle() {
    Properties p = localeProperties.get( "default" );
    return p == null ? name : p.getProperty( "file.title", name );
  }

  public boolean isFolder() {
    return folder;
  }

  public boolean isHidden() {
    return "true".equals( String.valueOf( metadata.get( HIDDEN_KEY ) ) );
  }

  public long getFileSize() {
    return data instanceof byte[] ? ( (byte[]) data ).length : 0;
  }

  public Date getCreatedDate() {
    return createdDate;
  }

  public Date getLastModifiedDate() {
    return lastModifiedDate;
  }

  public Date getDeletedDate() {
    return deletedDate;
  }

  public String getOriginalParentFolderPath() {
    return deletedDate == null ? null : parent.getPath();
  }

  public String getOwner() {
    return acl.getOwner();
  }

  public RepositoryFileAcl getAcl() {
    return acl;
  }
}
