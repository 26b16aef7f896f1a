/*
 * Extends the host platform's file service with repository operations for the plug-in: decorated
 * trees, search, JSON and node content, multi-file zip download, import of single files or zips,
 * folder creation, saving, retitling, ACL checks and trash bookkeeping. Many methods accept either
 * a path or a colon path id and pass it through idToPath before calling getRepository(), so the
 * signed-in user's ACLs apply; isSysExist is the exception and runs as system. Tree decoration
 * walks the host's tree DTOs recursively and shares one title-path cache per call. Folder creation
 * always goes through mkdirs, which builds missing parents from the root down.
 */
package com.dallerix.modeler.auth;

import static org.pentaho.platform.web.http.api.resources.utils.FileUtils.idToPath;

import com.dallerix.modeler.file.beans.FileDto;
import com.dallerix.modeler.file.beans.FileTreeDto;
import com.dallerix.modeler.importexport.MultiZipExportProcessor;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import mondrian.util.JacksonUtil;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.pentaho.platform.api.engine.PentahoAccessControlException;
import org.pentaho.platform.api.repository2.unified.RepositoryFile;
import org.pentaho.platform.api.repository2.unified.RepositoryFileAcl;
import org.pentaho.platform.api.repository2.unified.UnifiedRepositoryAccessDeniedException;
import org.pentaho.platform.api.repository2.unified.data.node.DataNode;
import org.pentaho.platform.api.repository2.unified.data.node.NodeRepositoryFileData;
import org.pentaho.platform.api.repository2.unified.webservices.RepositoryFileAclAceDto;
import org.pentaho.platform.api.repository2.unified.webservices.RepositoryFileAclDto;
import org.pentaho.platform.api.repository2.unified.webservices.RepositoryFileDto;
import org.pentaho.platform.api.repository2.unified.webservices.RepositoryFileTreeDto;
import org.pentaho.platform.api.repository2.unified.webservices.StringKeyStringValueDto;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.security.SecurityHelper;
import org.pentaho.platform.plugin.services.importexport.ExportException;
import org.pentaho.platform.plugin.services.importexport.ExportFileNameEncoder;
import org.pentaho.platform.repository2.unified.jcr.JcrRepositoryFileUtils;
import org.pentaho.platform.repository2.unified.webservices.RepositoryFileAclAdapter;

/**
 * The plug-in's repository service: the host's file service plus trees decorated with title paths, access maps and
 * metadata, search, JSON content, imports, folders, saved files and the record of who moved a file to the trash.
 * Paths arrive as paths ("/public/a") or path ids (":public:a").
 */
public class FileService extends org.pentaho.platform.web.http.api.resources.services.FileService {
  /** Metadata key of the user who moved a file to the trash; it stays with the file in the trash. */
  public static final String DELETED_BY = "_DELETED_BY";

  /**
   * Lazy-holder singleton: the JVM loads Holder, and so builds INSTANCE, only on the first call to
   * instance(), and class initialization guarantees that build happens once across threads.
   */
  private static class Holder {
    static final FileService INSTANCE = new FileService();
  }

  public static FileService instance() {
    return Holder.INSTANCE;
  }

  /** The plug-in's web service: trees of system folders reach every user the ACLs allow. */
  public org.pentaho.platform.repository2.unified.webservices.DefaultUnifiedRepositoryWebService getRepoWs() {
    // Created on the first call and reused after that; the field is inherited from the host
    // service, and the unqualified class name resolves to the class of that name in this package.
    if ( defaultUnifiedRepositoryWebService == null ) {
      defaultUnifiedRepositoryWebService = new DefaultUnifiedRepositoryWebService();
    }
    return defaultUnifiedRepositoryWebService;
  }

  /**
   * Turns a path into a path id, so "/public/a" gives ":public:a"; null stays null.
   */
  public static String encodePath( String path ) {
    return path == null ? null : path.replace( '/', ':' );
  }

  /**
   * Reads the name from the session that PentahoSessionHolder has bound to the current thread.
   */
  private static String user() {
    return PentahoSessionHolder.getSession().getName();
  }

  public FileTreeDto doGetTreeInner( String pathId, Integer depth, String filter, Boolean showHidden,
      Boolean includeAcls, Boolean includeAccessMap, Boolean includeMetadata, String permissions,
      Boolean includeSystemFolders ) {
    // A null pathId, or a null tree from doGetTree, yields null rather than an empty tree;
    // Boolean.TRUE.equals treats a null flag as false, and each call gets a fresh cache so each
    // folder's title is looked up at most once per request.
    RepositoryFileTreeDto tree = pathId == null ? null : doGetTree( pathId, depth, filter, showHidden, includeAcls,
        includeSystemFolders );
    return tree == null ? null : decorate( tree, new HashMap<String, String>(), Boolean.TRUE.equals( includeAccessMap ),
        Boolean.TRUE.equals( includeMetadata ), permissions );
  }

  private FileTreeDto decorate( RepositoryFileTreeDto tree, Map<String, String> cache, boolean accessMap,
      boolean metadata, String permissions ) {
    // Rebuilds the tree depth-first as plug-in DTOs: each file is copied through FileDto.build,
    // then gets its title path and, when asked, its access map and metadata; every node shares the
    // same cache, so siblings reuse their parents' title paths.
    FileTreeDto node = new FileTreeDto();
    FileDto file = FileDto.build( tree.getFile() );
    doHandleTitle( file, cache );
    if ( accessMap ) {
      doGetAccess( file, permissions );
    }
    if ( metadata ) {
      doGetMetadata( file );
    }
    node.setFile( file );
    node.setChildren( new ArrayList<RepositoryFileTreeDto>() );
    for ( RepositoryFileTreeDto child : tree.getChildren() ) {
      node.getChildren().add( decorate( child, cache, accessMap, metadata, permissions ) );
    }
    return node;
  }

  /** Sets the path spelled with the titles of the file and its folders; the cache keeps the folders' title paths. */
  public void doHandleTitle( FileDto file, Map<String, String> cache ) {
    // The parent folder is the path up to the last slash: "/public/a/b.txt" looks up "/public/a",
    // and a file at "/x" gets the parent "" and so the title path "/" plus its title.
    file.setPathTitle( titlePath( file.getPath().substring( 0, file.getPath().lastIndexOf( '/' ) ), cache ) + "/"
        + file.getTitle() );
  }

  private String titlePath( String path, Map<String, String> cache ) {
    // The empty string stands for the root and ends the recursion; each folder is stored as its
    // parent's title path plus its own title, so "/public/a" becomes titlePath("/public") + "/" +
    // a's title, and "/public" is cached on the way.
    if ( path.isEmpty() ) {
      return "";
    } else if ( !cache.containsKey( path ) ) {
      // A folder the repository does not return falls back to its name, the last path segment.
      RepositoryFile f = getRepository().getFile( path );
      String name = path.substring( path.lastIndexOf( '/' ) + 1 );
      cache.put( path, titlePath( path.substring( 0, path.lastIndexOf( '/' ) ), cache ) + "/" + ( f == null ? name : f
          .getTitle() ) );
    }
    return cache.get( path );
  }

  public void doGetAccess( FileDto file, String permissions ) {
    // The inherited doGetCanAccessList maps each permission in permissions to whether the user
    // holds it on the file.
    file.setAccessMap( doGetCanAccessList( file.getPath(), permissions ) );
  }

  public void doGetMetadata( FileDto file ) {
    try {
      file.setMetadata( doGetMetadata( file.getPath() ) );
    } catch ( FileNotFoundException e ) {
      file.setMetadata( new ArrayList<StringKeyStringValueDto>() );
    }
  }

  /** Every node below the root of the tree whose name or title holds the word (ignoring case). */
  public List<RepositoryFileDto> filterTree( RepositoryFileTreeDto tree, String word ) {
    List<RepositoryFileDto> list = new ArrayList<RepositoryFileDto>();
    // A null word becomes "", which every name contains, so every node below the root is returned;
    // the root itself is never tested.
    String w = word == null ? "" : word.toLowerCase();
    if ( tree == null ) {
      return list;
    }
    for ( RepositoryFileTreeDto child : tree.getChildren() ) {
      RepositoryFileDto f = child.getFile();
      // String.valueOf turns a null title into the text "null", which is then compared like any
      // other title.
      if ( f.getName().toLowerCase().contains( w ) || String.valueOf( f.getTitle() ).toLowerCase().contains( w ) ) {
        list.add( f );
      }
      // Matches come in pre-order: a node first, then the matches within its subtree.
      list.addAll( filterTree( child, word ) );
    }
    return list;
  }

  public RepositoryFile getFileById( String id ) {
    // The id is trimmed before the lookup; a null id gives null without calling the repository.
    return id == null ? null : getRepository().getFileById( id.trim() );
  }

  /** Whether the file exists, whatever the user may read. */
  public boolean isSysExist( final String pathId ) {
    try {
      // Runs as system, so files the user cannot read still count; a null pathId, or any exception
      // including one from runAsSystem, gives false.
      return pathId != null && SecurityHelper.getInstance().runAsSystem( new Callable<Boolean>() {
        public Boolean call() {
          return getRepository().getFile( idToPath( pathId ) ) != null;
        }
      } );
    } catch ( Exception e ) {
      return false;
    }
  }

  /** The file's content parsed as a JSON object. */
  public JSONObject getFileByPath( String path ) throws Exception {
    // Accepts a path or a path id; a missing file, or one without binary content, throws
    // FileNotFoundException, and content that is not a JSON object makes the JSONObject
    // constructor throw.
    InputStream in = fetchInputStream( path );
    if ( in == null ) {
      throw new FileNotFoundException( path + " not found" );
    }
    return new JSONObject( IOUtils.toString( in, StandardCharsets.UTF_8 ) );
  }

  /** The properties (name, value) of a data node file, such as a catalog's metadata. */
  public JSONArray getNodeProperties( String pathId ) throws Exception {
    // The file is read as a data node tree; a null result gives an empty array, and each top-level
    // property becomes {"name": key, "value": its string form}.
    NodeRepositoryFileData data = getRepository().getDataForRead( file( pathId ).getId(), NodeRepositoryFileData.class );
    JSONArray properties = new JSONArray();
    for ( Map.Entry<String, DataNode.DataProperty> e : data == null ? new HashMap<String, DataNode.DataProperty>()
        .entrySet() : data.getNode().getProperties().entrySet() ) {
      properties.put( new JSONObject().put( "name", e.getKey() ).put( "value", e.getValue().getString() ) );
    }
    return properties;
  }

  /** One zip of several files or folders, with entries relative to their common folder. */
  public DownloadFileWrapper doGetFileOrDirAsDownloadList( String userAgent, List<String> pathIds )
    throws PentahoAccessControlException, IOException, ExportException {
    // Input is checked before permission: an empty list throws InvalidParameterException, and
    // without the repository read permission no file is looked up.
    if ( pathIds == null || pathIds.isEmpty() ) {
      throw new InvalidParameterException( "no pathIds" );
    } else if ( !isAllowed( "org.pentaho.repository.read" ) ) {
      throw new PentahoAccessControlException( "no permission to read the repository" );
    }
    List<RepositoryFile> files = new ArrayList<RepositoryFile>();
    String[] folders = new String[pathIds.size()];
    for ( String pathId : pathIds ) {
      RepositoryFile f = file( pathId );
      // Each folder keeps its trailing slash, so "/public/a/x.txt" gives "/public/a/";
      // files.size() equals the loop index here because add comes after this line.
      folders[files.size()] = f.getPath().substring( 0, f.getPath().length() - f.getName().length() );
      files.add( f );
    }
    // The common prefix is taken character by character, so it is cut back to the last slash:
    // "/public/ab/" and "/public/ac/" share "/public/a", which becomes "/public"; a prefix of "/"
    // becomes "", and the processor then gets "/".
    String common = StringUtils.getCommonPrefix( folders );
    common = common.substring( 0, common.lastIndexOf( '/' ) );
    MultiZipExportProcessor processor = new MultiZipExportProcessor( common.isEmpty() ? "/" : common, getRepository(),
        false );
    // A single file names the zip after itself, so "report" gives "report.zip"; several files give
    // "download.zip".
    return zipDownload( processor.performExportList( files ), files.size() == 1 ? files.get( 0 ).getName() + ".zip"
        : "download.zip" );
  }

  /** Imports one file, or every entry of a zip, into the folder; the result lists the imported and skipped paths. */
  public JSONObject importFile( String importDir, String fileName, InputStream in, boolean overwriteFile,
      boolean overwriteAclSettings, boolean applyAclSettings, boolean retainOwnership, String aclStr, String charSet ) {
    JSONObject result = new JSONObject();
    try {
      // Any exception from here on, such as a missing folder or a bad ACL, ends the import with
      // success false and the message; entries imported before the failure stay in the repository
      // and in the result lists.
      String dir = file( importDir ).getPath();
      RepositoryFileAcl acl = null;
      // The ACL is parsed only when it is to be applied and text was given; prepareAcl validates
      // it and fills a blank owner, then the owner is replaced by the signed-in user unless
      // retainOwnership is set.
      if ( applyAclSettings && StringUtils.isNotEmpty( aclStr ) ) {
        RepositoryFileAclDto dto = JacksonUtil.readValue( aclStr, RepositoryFileAclDto.class );
        prepareAcl( dto );
        dto.setOwner( retainOwnership ? dto.getOwner() : user() );
        acl = new RepositoryFileAclAdapter().unmarshal( dto );
      }
      result.put( "imported", new JSONArray() ).put( "skipped", new JSONArray() );
      // Whether the input is a zip is decided only by the file name's extension, ignoring case.
      if ( fileName.toLowerCase().endsWith( ".zip" ) ) {
        ZipInputStream zip = new ZipInputStream( in );
        for ( ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry() ) {
          String name = ExportFileNameEncoder.decodeZipFileName( e.getName() );
          // Entry names are decoded with the export name encoder and the export manifest is
          // skipped; directory entries pass null data, so importEntry only makes the folder.
          if ( !name.equals( "exportManifest.xml" ) ) {
            importEntry( dir, name, e.isDirectory() ? null : IOUtils.toByteArray( zip ), overwriteFile,
                overwriteAclSettings, acl, result );
          }
        }
      } else {
        byte[] data = IOUtils.toByteArray( in );
        // Only a .csv with a given charset is re-encoded, from charSet to UTF-8; every other file
        // is stored byte for byte.
        if ( fileName.toLowerCase().endsWith( ".csv" ) && StringUtils.isNotEmpty( charSet ) ) {
          data = new String( data, charSet ).getBytes( StandardCharsets.UTF_8 );
        }
        importEntry( dir, fileName, data, overwriteFile, overwriteAclSettings, acl, result );
      }
      result.put( "success", true );
    } catch ( Exception e ) {
      try {
        // The inner catch keeps a JSON failure from escaping, so the result is returned either
        // way.
        result.put( "success", false ).put( "msg", e.getMessage() );
      } catch ( Exception e2 ) {
      }
    }
    return result;
  }

  private void importEntry( String dir, String name, byte[] data, boolean overwrite, boolean overwriteAcl,
      RepositoryFileAcl acl, JSONObject result ) throws Exception {
    // Builds the target path without doubled slashes: a dir of "/" is dropped, and one leading and
    // one trailing slash are removed from the name, so dir "/public/x" with "/a/b.csv" gives
    // "/public/x/a/b.csv".
    String path = ( dir.equals( "/" ) ? "" : dir ) + "/" + StringUtils.removeEnd( StringUtils.removeStart( name, "/" ),
        "/" );
    if ( data == null ) {
      // Directory entries only make folders and are listed as neither imported nor skipped.
      mkdirs( path );
      return;
    }
    int slash = path.lastIndexOf( '/' );
    RepositoryFile old = getRepository().getFile( path );
    // An existing file without overwrite goes to skipped; a new file is created with the import
    // ACL, which may be null; an existing file gets the new data, and gets the ACL only when
    // overwriteAcl is set and an ACL was given.
    if ( old != null && !overwrite ) {
      result.getJSONArray( "skipped" ).put( path );
      return;
    } else if ( old == null ) {
      getRepository().createFile( mkdirs( path.substring( 0, slash ) ).getId(), path.substring( slash + 1 ), false, data,
          acl );
    } else {
      getRepository().updateFile( old.getId(), data );
      if ( overwriteAcl && acl != null ) {
        getRepository().updateAcl( old.getId(), acl );
      }
    }
    result.getJSONArray( "imported" ).put( path );
  }

  /** The folder at the path, made with its missing folders (they inherit their folder's ACL). */
  private RepositoryFile mkdirs( String path ) {
    // An empty path means the root. The recursion walks up until it finds an existing folder and
    // then creates each missing one on the way back down, so "/public/a/b" with only "/public"
    // present creates "a" and then "b".
    RepositoryFile f = getRepository().getFile( path.isEmpty() ? "/" : path );
    if ( f == null && ( path.isEmpty() || path.equals( "/" ) ) ) {
      // When the root itself comes back null, the recursion cannot go any higher, so it stops with
      // an access-denied exception.
      throw new UnifiedRepositoryAccessDeniedException( "the root cannot be read" );
    } else if ( f == null ) {
      int slash = path.lastIndexOf( '/' );
      f = getRepository().createFile( mkdirs( path.substring( 0, slash ) ).getId(), path.substring( slash + 1 ), true,
          null, null );
    }
    return f;
  }

  /** Sets the title of the default locale; IllegalArgumentException when a sibling has that title already. */
  public boolean doRecaption( String pathId, String newTitle ) throws Exception {
    // A null id, or a file the user cannot see, returns false rather than throwing.
    RepositoryFile f = pathId == null ? null : getRepository().getFile( idToPath( pathId ) );
    if ( f == null ) {
      return false;
    }
    // The parent is taken with its trailing slash, such as "/public/a/" for "/public/a/b"; a null
    // parent skips the sibling check.
    RepositoryFile folder = getRepository().getFile( f.getPath().substring( 0, f.getPath().lastIndexOf( '/' ) + 1 ) );
    for ( RepositoryFile sibling : folder == null ? new ArrayList<RepositoryFile>() : getRepository().getChildren( folder
        .getId() ) ) {
      // Titles are compared exactly, case included, and the file itself is excluded by reference.
      if ( sibling != f && sibling.getTitle().equals( newTitle ) ) {
        throw new IllegalArgumentException( "title exists: " + newTitle );
      }
    }
    // Only the default locale's file.title changes; the other locale properties are read back and
    // kept.
    Properties p = getRepository().getLocalePropertiesForFileById( f.getId(), "default" );
    p.setProperty( "file.title", newTitle );
    getRepository().setLocalePropertiesForFile( f.getId(), "default", p );
    return true;
  }

  /** Records the signed-in user as the one who deletes the file (in its metadata, which goes to the trash too). */
  public void doSetDeletedBy( String path ) throws Exception {
    // Has to run while the file is still at its path, before it moves to the trash; it reads the
    // whole metadata map, adds the user and writes the map back.
    RepositoryFile f = file( path );
    Map<String, Serializable> metadata = getRepository().getFileMetadata( f.getId() );
    metadata.put( DELETED_BY, user() );
    getRepository().setFileMetadata( f.getId(), metadata );
  }

  public String doGetDeletedBy( RepositoryFileDto deletedFile ) {
    // Looks the file up by id, so files already in the trash can be read; gives null when no user
    // was recorded.
    Serializable by = getRepository().getFileMetadata( deletedFile.getId() ).get( DELETED_BY );
    return by == null ? null : by.toString();
  }

  /** Checks a client's ACL before use: a blank owner becomes the signed-in user; entries need a recipient and codes 0-4. */
  public void prepareAcl( RepositoryFileAclDto acl ) {
    // Mutates the given DTO: a blank owner becomes the signed-in user and a null entry list
    // becomes an empty one.
    if ( StringUtils.isBlank( acl.getOwner() ) ) {
      acl.setOwner( user() );
    }
    if ( acl.getAces() == null ) {
      acl.setAces( new ArrayList<RepositoryFileAclAceDto>() );
    }
    for ( RepositoryFileAclAceDto ace : acl.getAces() ) {
      // The recipient type has to be 0 or 1, and every permission has to lie between
      // RepositoryFileAcl.READ and RepositoryFileAcl.ALL; the first bad entry or permission throws
      // IllegalArgumentException, and an owner already filled in stays set.
      if ( StringUtils.isBlank( ace.getRecipient() ) || ace.getRecipientType() < 0 || ace.getRecipientType() > 1 ) {
        throw new IllegalArgumentException( "invalid ACL entry: " + ace.getRecipient() );
      }
      for ( Integer p : ace.getPermissions() ) {
        if ( p == null || p < RepositoryFileAcl.READ || p > RepositoryFileAcl.ALL ) {
          throw new IllegalArgumentException( "invalid permission: " + p );
        }
      }
    }
  }

  /** Creates the folder (and missing folders above it) with the ACL, if any; false when it exists already. */
  public boolean doCreateDirSafe( String pathId, RepositoryFileAclDto acl ) throws InvalidNameException {
    String path = idToPath( pathId );
    try {
      // Only the last path segment is checked; an illegal name is reported as
      // InvalidNameException.
      JcrRepositoryFileUtils.checkName( path.substring( path.lastIndexOf( '/' ) + 1 ) );
    } catch ( IllegalArgumentException e ) {
      throw new InvalidNameException();
    }
    // An existing folder or file returns false without its ACL being touched.
    if ( getRepository().getFile( path ) != null ) {
      return false;
    }
    RepositoryFile folder = mkdirs( path );
    // The ACL goes only to the final folder; folders created above it keep what mkdirs gave them.
    if ( acl != null ) {
      getRepository().updateAcl( folder.getId(), new RepositoryFileAclAdapter().unmarshal( acl ) );
    }
    return true;
  }

  /** Creates the folder and its missing folders; a hidden folder shows only when hidden files are asked for. */
  public RepositoryFile createDir( String path, boolean hidden ) {
    // The path may be a path id; an existing folder is returned as it is, and with hidden it is
    // marked hidden even when it already existed.
    RepositoryFile folder = mkdirs( idToPath( path ) );
    if ( hidden ) {
      Map<String, Serializable> metadata = getRepository().getFileMetadata( folder.getId() );
      metadata.put( RepositoryFile.HIDDEN_KEY, "true" );
      getRepository().setFileMetadata( folder.getId(), metadata );
    }
    return folder;
  }

  /** Stores the content at the path (making missing folders) with the title and description; false if it exists and
   * overwrite is off. */
  public boolean saveFile( String path, String title, String description, boolean overwrite, InputStream content )
    throws Exception {
    String p = idToPath( path );
    // The stream is read in full before the existence check, so it is consumed even when false is
    // returned.
    byte[] data = IOUtils.toByteArray( content );
    RepositoryFile f = getRepository().getFile( p );
    if ( f != null && !overwrite ) {
      return false;
    } else if ( f == null ) {
      int slash = p.lastIndexOf( '/' );
      f = getRepository().createFile( mkdirs( p.substring( 0, slash ) ).getId(), p.substring( slash + 1 ), false, data,
          null );
    } else {
      getRepository().updateFile( f.getId(), data );
    }
    // With a title, the default locale gets that title and the description, where a null
    // description becomes ""; without one, both are left as they were.
    if ( title != null ) {
      Properties props = getRepository().getLocalePropertiesForFileById( f.getId(), "default" );
      props.setProperty( "file.title", title );
      props.setProperty( "file.description", description == null ? "" : description );
      getRepository().setLocalePropertiesForFile( f.getId(), "default", props );
    }
    return true;
  }

  /** The file's content, or null when it is missing or unreadable. */
  public InputStream fetchInputStream( String path ) {
    // The whole content is loaded into memory; a null path, a missing file or a file with no
    // binary data gives null.
    RepositoryFile f = path == null ? null : getRepository().getFile( idToPath( path ) );
    byte[] data = f == null ? null : getRepository().getDataForRead( f.getId(), byte[].class );
    return data == null ? null : new ByteArrayInputStream( data );
  }

  public boolean fileExists( String path ) {
    // Null or empty input gives false without a repository call.
    return StringUtils.isNotEmpty( path ) && getRepository().getFile( idToPath( path ) ) != null;
  }

  public void setFileAcls( RepositoryFileDto file, RepositoryFileAclDto acl ) throws FileNotFoundException {
    // Hands the DTO's path to the inherited overload, which can throw FileNotFoundException.
    setFileAcls( file.getPath(), acl );
  }
}
