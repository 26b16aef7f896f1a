// Stand-in for the host's repository interface: the calls the plug-in and the host stand-ins make.
package org.pentaho.platform.api.repository2.unified;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public interface IUnifiedRepository {
  /** The file at the path, or null when it is missing or the user may not read it. */
  RepositoryFile getFile( String path );

  RepositoryFile getFileById( Serializable id );

  List<RepositoryFile> getChildren( Serializable folderId );

  RepositoryFileTree getTree( RepositoryRequest request );

  /** The file's data if it is of the class (byte[] for content, NodeRepositoryFileData for node files), else null. */
  <T> T getDataForRead( Serializable id, Class<T> dataClass );

  /** Creates a folder or (with data) a file; a null ACL inherits the folder's. */
  RepositoryFile createFile( Serializable parentFolderId, String name, boolean folder, Object data,
                             RepositoryFileAcl acl );

  RepositoryFile updateFile( Serializable id, Object data );

  /** Moves the file to the trash, or removes it for good. */
  void deleteFile( Serializable id, boolean permanent, String versionMessage );

  /** Moves the file into the folder under the name (null keeps its name): a move or a rename. */
  RepositoryFile moveFile( Serializable id, String destFolderPath, String newName );

  RepositoryFile copyFile( Serializable id, String destFolderPath, String newName );

  List<RepositoryFile> getDeletedFiles();

  RepositoryFileAcl getAcl( Serializable id );

  void updateAcl( Serializable id, RepositoryFileAcl acl );

  boolean hasAccess( String path, int permission );

  Map<String, Serializable> getFileMetadata( Serializable id );

  void setFileMetadata( Serializable id, Map<String, Serializable> metadata );

  Properties getLocalePropertiesForFileById( Serializable id, String locale );

  void setLocalePropertiesForFile( Serializable id, String locale, Properties properties );
}
