// Stand-in for the host's file REST service: the members the plug-in's own FileService inherits, over the repository.
package org.pentaho.platform.web.http.api.resources.services;

import static org.pentaho.platform.web.http.api.resources.utils.FileUtils.convertCommaSeparatedStringToArray;
import static org.pentaho.platform.web.http.api.resources.utils.FileUtils.idToPath;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.FileUtils;
import org.pentaho.platform.api.engine.IAuthorizationPolicy;
import org.pentaho.platform.api.engine.PentahoAccessControlException;
import org.pentaho.platform.api.repository2.unified.IUnifiedRepository;
import org.pentaho.platform.api.repository2.unified.RepositoryFile;
import org.pentaho.platform.api.repository2.unified.RepositoryFileAcl;
import org.pentaho.platform.api.repository2.unified.RepositoryRequest;
import org.pentaho.platform.api.repository2.unified.webservices.RepositoryFileAclDto;
import org.pentaho.platform.api.repository2.unified.webservices.RepositoryFileDto;
import org.pentaho.platform.api.repository2.unified.webservices.RepositoryFileTreeDto;
import org.pentaho.platform.api.repository2.unified.webservices.StringKeyStringValueDto;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.plugin.services.importexport.ZipExportProcessor;
import org.pentaho.platform.repository2.unified.webservices.DefaultUnifiedRepositoryWebService;
import org.pentaho.platform.repository2.unified.webservices.RepositoryFileAclAdapter;
import org.pentaho.platform.repository2.unified.webservices.RepositoryFileAdapter;
import org.pentaho.platform.web.http.api.resources.Setting;

public class FileService {
  /** Copy modes: overwrite a file of the same name, skip it; any other mode copies under a free name. */
  public static final int MODE_OVERWRITE = 1, MODE_NO_OVERWRITE = 2;
  protected DefaultUnifiedRepositoryWebService defaultUnifiedRepositoryWebService;

  public static class InvalidNameException extends Exception {
  }

  /** A download: the zip to stream and its Content-Disposition value. */
  public static class DownloadFileWrapper {
    private final StreamingOutput outputStream;
    private final String attachment;

    public DownloadFileWrapper( StreamingOutput outputStream, String attachment ) {
      this.outputStream = outputStream;
      this.attachment = attachment;
    }

    public StreamingOutput getOutputStream() {
      return outputStream;
    }

    public String getAttachment() {
      return attachment;
    }
  }

  public IUnifiedRepository getRepository() {
    return PentahoSystem.get( IUnifiedRepository.class );
  }

  public DefaultUnifiedRepositoryWebService getRepoWs() {
    if ( defaultUnifiedRepositoryWebService == null ) {
      defaultUnifiedRepositoryWebService = new DefaultUnifiedRepositoryWebService();
    }
    return defaultUnifiedRepositoryWebService;
  }

  protected static boolean isAllowed( String action ) {
    return PentahoSystem.get( IAuthorizationPolicy.class ).isAllowed( action );
  }

  /** The readable file of a path id or path; FileNotFoundException when it is missing. */
  protected RepositoryFile file( String pathId ) throws FileNotFoundException {
    RepositoryFile f = pathId == null ? null : getRepository().getFile( idToPath( pathId ) );
    if ( f == null ) {
      throw new FileNotFoundException( pathId );
    }
    return f;
  }

  public List<RepositoryFileDto> doGetChildren( String pathId, String filter, Boolean showHidden, Boolean includeAcls ) {
    List<RepositoryFileDto> list = new ArrayList<RepositoryFileDto>();
    RepositoryFile folder = pathId == null ? null : getRepository().getFile( idToPath( pathId ) );
    RepositoryRequest request = new RepositoryRequest( null, showHidden, 1, filter );
    for ( RepositoryFile c : folder == null ? new ArrayList<RepositoryFile>() : getRepository().getChildren( folder.getId() ) ) {
      if ( request.accepts( c, false ) ) {
        list.add( RepositoryFileAdapter.marshal( c, Boolean.TRUE.equals( includeAcls ) ) );
      }
    }
    return list;
  }

  public RepositoryFileTreeDto doGetTree( String pathId, Integer depth, String filter, Boolean showHidden,
                                          Boolean includeAcls, Boolean includeSystemFolders ) {
    RepositoryRequest request = new RepositoryRequest( idToPath( pathId ), showHidden, depth, filter );
    request.setIncludeAcls( Boolean.TRUE.equals( includeAcls ) );
    request.setIncludeSystemFolders( Boolean.TRUE.equals( includeSystemFolders ) );
    return getRepoWs().getTreeFromRequest( request );
  }

  /** Copies the files into the folder; needs the repository create action (IllegalArgumentException otherwise). */
  public void doCopyFiles( String pathId, Integer mode, String params ) {
    if ( !isAllowed( "org.pentaho.repository.create" ) ) {
      throw new IllegalArgumentException( "no permission to create" );
    }
    String dest = idToPath( pathId );
    for ( String id : convertCommaSeparatedStringToArray( params ) ) {
      RepositoryFile f = getRepository().getFileById( id );
      String name = f == null ? null : f.getName();
      RepositoryFile old = f == null ? null : getRepository().getFile( dest + "/" + name );
      if ( f == null || ( old != null && Integer.valueOf( MODE_NO_OVERWRITE ).equals( mode ) ) ) {
        continue;
      } else if ( old != null && Integer.valueOf( MODE_OVERWRITE ).equals( mode ) ) {
        getRepository().deleteFile( old.getId(), true, null );
      } else {
        int dot = f.isFolder() || name.lastIndexOf( '.' ) < 0 ? name.length() : name.lastIndexOf( '.' );
        for ( int n = 2; getRepository().getFile( dest + "/" + name ) != null; n++ ) {
          name = f.getName().substring( 0, dot ) + " (" + n + ")" + f.getName().substring( dot );
        }
      }
      getRepository().copyFile( id, dest, name );
    }
  }

  public void doMoveFiles( String destPathId, String params ) throws FileNotFoundException {
    String dest = file( destPathId ).getPath();
    for ( String id : convertCommaSeparatedStringToArray( params ) ) {
      if ( getRepository().getFileById( id ) == null ) {
        throw new FileNotFoundException( id );
      }
      getRepository().moveFile( id, dest, null );
    }
  }

  /** One setting per permission code of "0|1|2|4": whether the user holds it on the file. */
  public List<Setting> doGetCanAccessList( String pathId, String permissions ) {
    List<Setting> settings = new ArrayList<Setting>();
    for ( String p : permissions == null ? new String[0] : permissions.split( "\\|" ) ) {
      boolean has = getRepository().hasAccess( idToPath( pathId ), Integer.parseInt( p.trim() ) );
      settings.add( new Setting( p.trim(), String.valueOf( has ) ) );
    }
    return settings;
  }

  /** The ACL of the file, or null when it is missing. */
  public RepositoryFileAclDto doGetFileAcl( String pathId ) {
    RepositoryFile f = pathId == null ? null : getRepository().getFile( idToPath( pathId ) );
    return f == null ? null : new RepositoryFileAclAdapter().marshal( getRepository().getAcl( f.getId() ) );
  }

  /** Replaces the file's ACL; a blank owner keeps the current owner. */
  public void setFileAcls( String pathId, RepositoryFileAclDto acl ) throws FileNotFoundException {
    RepositoryFile f = file( pathId );
    if ( acl.getOwner() == null || acl.getOwner().trim().isEmpty() ) {
      acl.setOwner( f.getOwner() );
    }
    getRepository().updateAcl( f.getId(), new RepositoryFileAclAdapter().unmarshal( acl ) );
  }

  public List<StringKeyStringValueDto> doGetMetadata( String pathId ) throws FileNotFoundException {
    RepositoryFile f = file( pathId );
    Map<String, Serializable> metadata = getRepository().getFileMetadata( f.getId() );
    metadata.put( RepositoryFile.HIDDEN_KEY, String.valueOf( f.isHidden() ) );
    List<StringKeyStringValueDto> list = new ArrayList<StringKeyStringValueDto>();
    for ( Map.Entry<String, Serializable> e : metadata.entrySet() ) {
      list.add( new StringKeyStringValueDto( e.getKey(), String.valueOf( e.getValue() ) ) );
    }
    return list;
  }

  /** Replaces the file's metadata; GeneralSecurityException when the user may not write the file. */
  public void doSetMetadata( String pathId, List<StringKeyStringValueDto> metadata ) throws GeneralSecurityException,
    FileNotFoundException {
    RepositoryFile f = file( pathId );
    if ( !getRepository().hasAccess( f.getPath(), RepositoryFileAcl.WRITE ) ) {
      throw new GeneralSecurityException( "no permission to write " + f.getPath() );
    }
    Map<String, Serializable> map = new HashMap<String, Serializable>();
    for ( StringKeyStringValueDto e : metadata ) {
      map.put( e.getKey(), e.getValue() );
    }
    getRepository().setFileMetadata( f.getId(), map );
  }

  /** The file or folder as a zip; needs the repository read action. */
  public DownloadFileWrapper doGetFileOrDirAsDownload( String userAgent, String pathId, String withManifest )
    throws Throwable {
    if ( pathId == null || pathId.trim().isEmpty() ) {
      throw new InvalidParameterException( "no pathId" );
    } else if ( !isAllowed( "org.pentaho.repository.read" ) ) {
      throw new PentahoAccessControlException( "no permission to read the repository" );
    }
    RepositoryFile f = file( pathId );
    ZipExportProcessor processor = new ZipExportProcessor( f.getPath(), getRepository(), "true".equals( withManifest ) );
    return zipDownload( processor.performExport( f ), f.getName() + ".zip" );
  }

  protected DownloadFileWrapper zipDownload( final File zip, String fileName ) throws IOException {
    String encoded = URLEncoder.encode( fileName, "UTF-8" ).replace( "+", "%20" );
    return new DownloadFileWrapper( new StreamingOutput() {
      public void write( OutputStream out ) throws IOException {
        FileUtils.copyFile( zip, out );
        zip.delete();
      }
    }, "attachment; filename=\"" + encoded + "\"; filename*=UTF-8''" + encoded );
  }

  /** Renames the file (a file keeps its extension when the new name has none); false when it is missing. */
  public boolean doRename( String pathId, String newName ) throws Exception {
    RepositoryFile f = pathId == null ? null : getRepository().getFile( idToPath( pathId ) );
    if ( f == null ) {
      return false;
    }
    String name = f.getName();
    if ( !f.isFolder() && name.lastIndexOf( '.' ) > 0 && newName.indexOf( '.' ) < 0 ) {
      newName = newName + name.substring( name.lastIndexOf( '.' ) );
    }
    getRepository().moveFile( f.getId(), f.getPath().substring( 0, f.getPath().length() - name.length() ), newName );
    return true;
  }

  public List<RepositoryFileDto> doGetDeletedFiles() {
    List<RepositoryFileDto> list = new ArrayList<RepositoryFileDto>();
    for ( RepositoryFile f : getRepository().getDeletedFiles() ) {
      list.add( RepositoryFileAdapter.marshal( f, false ) );
    }
    return list;
  }

  /** Moves the files of the comma-separated ids to the trash. */
  public void doDeleteFiles( String params ) throws Exception {
    for ( String id : convertCommaSeparatedStringToArray( params ) ) {
      getRepository().deleteFile( id.trim(), false, null );
    }
  }

  public void doDeleteFilesPermanent( String params ) throws Exception {
    for ( String id : convertCommaSeparatedStringToArray( params ) ) {
      getRepository().deleteFile( id.trim(), true, null );
    }
  }

  public List<StringKeyStringValueDto> doGetLocaleProperties( String pathId, String locale ) throws FileNotFoundException {
    Properties p = getRepository().getLocalePropertiesForFileById( file( pathId ).getId(), locale );
    List<StringKeyStringValueDto> list = new ArrayList<StringKeyStringValueDto>();
    for ( String key : p.stringPropertyNames() ) {
      list.add( new StringKeyStringValueDto( key, p.getProperty( key ) ) );
    }
    return list;
  }

  public void doSetLocaleProperties( String pathId, String locale, List<StringKeyStringValueDto> properties )
    throws Exception {
    Properties p = new Properties();
    for ( StringKeyStringValueDto e : properties ) {
      p.setProperty( e.getKey(), e.getValue() );
    }
    getRepository().setLocalePropertiesForFile( file( pathId ).getId(), locale, p );
  }
}
