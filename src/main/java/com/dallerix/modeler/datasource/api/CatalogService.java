/*
 * Implements the Mondrian catalog service over the unified repository, where each catalog is a
 * folder under /etc/mondrian whose "metadata" child holds URL-encoded datasourceInfo and
 * definition properties. The listing methods walk that folder's children, and the read methods
 * decode the metadata into ModelerMondrianCatalog objects. Writes go through a
 * MondrianCatalogRepositoryHelper built lazily as the system user, after which ACLs are applied by
 * a JCR ACL node helper bound to the same repository instance used for reads. The constructor
 * registers the "mondrian" VFS scheme on the shared manager only if it is not already there.
 */
package com.dallerix.modeler.datasource.api;

import com.dallerix.modeler.mondrian.ModelerMondrianCatalog;

import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import mondrian.olap.MondrianException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.impl.DefaultFileSystemManager;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.api.repository2.unified.IAclNodeHelper;
import org.pentaho.platform.api.repository2.unified.IUnifiedRepository;
import org.pentaho.platform.api.repository2.unified.RepositoryFile;
import org.pentaho.platform.api.repository2.unified.RepositoryFileAcl;
import org.pentaho.platform.api.repository2.unified.data.node.DataNode;
import org.pentaho.platform.api.repository2.unified.data.node.NodeRepositoryFileData;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.engine.security.SecurityHelper;
import org.pentaho.platform.plugin.action.mondrian.catalog.IMondrianCatalogService;
import org.pentaho.platform.plugin.action.mondrian.catalog.MondrianCatalog;
import org.pentaho.platform.plugin.action.mondrian.catalog.MondrianCatalogServiceException;
import org.pentaho.platform.plugin.action.mondrian.catalog.MondrianSchema;
import org.pentaho.platform.plugin.services.importexport.legacy.MondrianCatalogRepositoryHelper;
import org.pentaho.platform.repository.solution.filebased.MondrianVfs;
import org.pentaho.platform.repository2.unified.jcr.JcrAclNodeHelper;
import org.pentaho.platform.repository2.unified.webservices.RepositoryFileAclAdapter;

public class CatalogService implements IMondrianCatalogService {

  private static final Log logger = LogFactory.getLog( CatalogService.class );

  /**
   * Catalog paths are built by appending the name, e.g. catalog Sales gives "/etc/mondrian/Sales"
   * and "/etc/mondrian/Sales/metadata".
   */
  private static final String CATALOG_FOLDER = "/etc/mondrian/";

  /**
   * Looked up with the session current at construction and used for every read, ACL lookup and
   * delete; the helper gets its own lookup made as the system user.
   */
  IUnifiedRepository             unifiedRepository;
  protected RepositoryFileAclAdapter    repositoryFileAclAdapter;
  private IAclNodeHelper                aclHelper;
  /**
   * Null until the first getHelper call; read it through getHelper so it gets built.
   */
  MondrianCatalogRepositoryHelper helper;

  public CatalogService() {
    try {
      DefaultFileSystemManager dfsm = (DefaultFileSystemManager) VFS.getManager();

      // The VFS manager is process-wide, so this check keeps a second CatalogService from
      // registering the scheme again.
      if ( !dfsm.hasProvider( "mondrian" ) ) {
        dfsm.addProvider( "mondrian", new MondrianVfs() );
      }
    } catch ( FileSystemException e ) {
      // A VFS failure is only logged, so construction goes on and the repository fields below are
      // still set.
      logger.error( e.getMessage() );
    }
    this.unifiedRepository = PentahoSystem.get( IUnifiedRepository.class, PentahoSessionHolder.getSession() );
    repositoryFileAclAdapter = new RepositoryFileAclAdapter();
    // Bound to the same repository instance as the reads, so ACL changes apply to the files this
    // class looks up.
    aclHelper = new JcrAclNodeHelper( unifiedRepository );

  }
  
  /**
   * Built lazily as the system user. If that fails the exception is thrown with its cause, and the
   * next call tries again.
   */
  public MondrianCatalogRepositoryHelper getHelper(){
    // Once a build succeeds, later calls return the cached helper without entering the system-user
    // block again.
    if(helper == null){
      try {
        // The lookup and construction run with system rights, so the helper can write catalogs
        // whatever the caller's session allows.
        SecurityHelper.getInstance().runAsSystem( new Callable<Void>(){
          @Override
          public Void call() throws Exception {
            helper = new MondrianCatalogRepositoryHelper(PentahoSystem.get( IUnifiedRepository.class ));
            return null;
          }
        });
      }
      catch ( Exception e ) {
        throw new IllegalStateException( e );
      }
    }
    return helper;
  }

  @Override
  public List<MondrianCatalog> listCatalogs( IPentahoSession pentahoSession, boolean jndiOnly ) {
    List<MondrianCatalog> result = new ArrayList<MondrianCatalog>();
    // The catalog folder must exist: a null here fails on the next line, outside the per-catalog
    // try, so the whole call throws.
    RepositoryFile etcMondrianFolder = unifiedRepository.getFile( "/etc/mondrian" );
    List<RepositoryFile> mondrianCatalogs = unifiedRepository.getChildren( etcMondrianFolder.getId() );
    for ( RepositoryFile catalog : mondrianCatalogs ) {
      // Per-child try: a catalog whose metadata is broken is logged and skipped, and the rest are
      // still returned.
      try {
        String catalogName = catalog.getName();

        RepositoryFile metadata = unifiedRepository.getFile( CATALOG_FOLDER + catalogName + "/" + "metadata" );
        // Children with no metadata file are left out of the result without any log entry.
        if ( metadata != null ) {
          DataNode metadataNode = unifiedRepository.getDataForRead( metadata.getId(),
              NodeRepositoryFileData.class ).getNode();
          // Both properties are stored URL-encoded and are decoded as UTF-8 below, e.g.
          // "Provider%3Dmondrian" becomes "Provider=mondrian", and a "+" becomes a space.
          String datasourceInfo = metadataNode.getProperty( "datasourceInfo" ).getString();
          String definition = metadataNode.getProperty( "definition" ).getString();
          // Unlike getCatalog, this listing passes the folder title as the caption; the last
          // argument is left null.
          ModelerMondrianCatalog mondrianCatalog = new ModelerMondrianCatalog( catalogName,
          // TODO: is this the right "caption"?
              catalog.getTitle(), URLDecoder.decode( datasourceInfo, "UTF-8" ), URLDecoder.decode( definition, "UTF-8" ), null );
          result.add( mondrianCatalog );
        }
      } catch ( Exception e ) {
        logger.warn( e );
      }
    }
    return result;
  }

  /**
   * 获取repository中的mondrian cube
   * */
  public List<String> listCatalogNames() {
    // Returns folder names without checking for metadata, so it can include entries that
    // listCatalogs skips.
    List<String> result = new ArrayList<String>();
    RepositoryFile etcMondrianFolder = unifiedRepository.getFile( "/etc/mondrian" );
    List<RepositoryFile> mondrianCatalogs = unifiedRepository.getChildren( etcMondrianFolder.getId() );
    for ( RepositoryFile catalog : mondrianCatalogs ) {
      try {
        String catalogName = catalog.getName();
        result.add( catalogName );
      } catch ( Exception e ) {
        logger.warn( e );
      }
    }
    return result;
  }

  public List<String[]> listCatalogsNameAndCaption(){
    // Each entry is a two-element array: [0] the folder name, [1] its title, which may differ from
    // the name.
    List<String[]> result = new ArrayList<String[]>();
    RepositoryFile etcMondrianFolder = unifiedRepository.getFile( "/etc/mondrian" );
    List<RepositoryFile> mondrianCatalogs = unifiedRepository.getChildren( etcMondrianFolder.getId() );
    for ( RepositoryFile catalog : mondrianCatalogs ) {
      try {
        String catalogName = catalog.getName();
        String[] arr = new String[2];
        arr[0] = catalogName;
        arr[1] = catalog.getTitle();
        
        result.add( arr );
      } catch ( Exception e ) {
        logger.warn( e );
      }
    }
    return result;
  }


  /**
   * Fetches the catalog of the given name from the repository, or null if it has no metadata.
   */
  @Override
  public ModelerMondrianCatalog getCatalog( String catalogName, IPentahoSession pentahoSession ) {
    // Any failure while reading or decoding is logged and yields null, the same result as a
    // missing metadata file.
    ModelerMondrianCatalog mondrianCatalog = null;
    try {
      RepositoryFile metadata = unifiedRepository.getFile( CATALOG_FOLDER + catalogName + "/" + "metadata" );
      if ( metadata != null ) {
        DataNode metadataNode = unifiedRepository.getDataForRead( metadata.getId(),
            NodeRepositoryFileData.class ).getNode();
        String datasourceInfo = metadataNode.getProperty( "datasourceInfo" ).getString();
        String definition = metadataNode.getProperty( "definition" ).getString();
        // The caption is null here; callers that need the title can get it from
        // listCatalogsNameAndCaption.
        mondrianCatalog = new ModelerMondrianCatalog( catalogName, null, URLDecoder.decode( datasourceInfo, "UTF-8" ),
            URLDecoder.decode( definition, "UTF-8" ), null );
      }
    } catch ( Exception e ) {
      logger.warn( e );
    }
    return mondrianCatalog;
  }

  public MondrianSchema loadMondrianSchema( String solutionLocation, IPentahoSession pentahoSession ) {
    return null;
  }

  @Override
  public void removeCatalog( String catalogName, IPentahoSession pentahoSession ) {
    // Targets the catalog folder itself, not its metadata child; an unknown name does nothing.
    RepositoryFile file = unifiedRepository.getFile( CATALOG_FOLDER + catalogName );
    if(file != null){
      // The ACL entry goes first, while the file still exists, and then the folder is deleted
      // permanently (true) with an empty version message.
      getAclHelper().removeAclFor( file );
      unifiedRepository.deleteFile( file.getId(), true, "" );
    }
    
  }

  @Override
  public void reInit( IPentahoSession pentahoSession ) throws MondrianCatalogServiceException {
  }

  @Override
  public void addCatalog( MondrianCatalog catalog, boolean overwrite, IPentahoSession pentahoSession )
      throws MondrianCatalogServiceException {
    // The schema XML must already be in this session attribute; it is stored encoded as UTF-8.
    String mondrianSchema = (String) pentahoSession.getAttribute( "MONDRIAN_SCHEMA_XML_CONTENT" );
    // The schema text becomes a UTF-8 byte stream, and the delegated overload then applies a null
    // ACL.
    InputStream inputStream = IOUtils.toInputStream( mondrianSchema, StandardCharsets.UTF_8 );
    addCatalog( inputStream, catalog, overwrite, null, pentahoSession );
  }

  public void addCatalog( InputStream inputStream, MondrianCatalog catalog, boolean overwriteInRepository, IPentahoSession pentahoSession )
      throws MondrianCatalogServiceException {
    // Same as the five-argument form with a null ACL.
    addCatalog( inputStream, catalog, overwriteInRepository, null, pentahoSession );
  }

  public void addCatalog( InputStream inputStream, MondrianCatalog catalog, boolean overwrite, RepositoryFileAcl acl, IPentahoSession pentahoSession )
      throws MondrianCatalogServiceException {
    // Existence is checked on the catalog folder; when it exists and overwrite is false, the call
    // returns with only a warning and no exception, so callers cannot tell a skip from a
    // successful add.
    RepositoryFile file = unifiedRepository.getFile( CATALOG_FOLDER + catalog.getName() );
    if (file != null && !overwrite) {
      logger.warn("add catalog exist but not overwrite");
      return;
    }
    try {
      // The helper writes the schema under the catalog name, and only then is the ACL set on the
      // resulting folder.
      getHelper().addHostedCatalog( inputStream, catalog.getName(), catalog.getDataSourceInfo());
      try {
        // If setting the ACL throws MondrianException, the catalog just added is deleted and only
        // an error is logged, so the call returns normally; any other exception reaches the outer
        // catch.
        setAclFor(catalog.getName(), acl);
      } catch(MondrianException e) {
        getHelper().deleteHostedCatalog(catalog.getName());
        logger.error("when set acl error occurred ");
      }
    } catch ( Exception e ) {
      logger.warn( e );
      // Every other failure, including one from addHostedCatalog, surfaces as
      // MondrianCatalogServiceException carrying only the message text.
      throw new MondrianCatalogServiceException( e.getMessage() );
    }
  }
  
  /**
   * Does nothing when the catalog folder is missing; otherwise the given ACL is handed to the ACL
   * node helper for that folder.
   */
  public void setAclFor( String catalogName,  RepositoryFileAcl repositoryFileAcl ) {
    RepositoryFile file = unifiedRepository.getFile( CATALOG_FOLDER + catalogName );
    if(file != null){
      getAclHelper().setAclFor( file, repositoryFileAcl );
    }
  }
  
  /**
   * Reads the ACL of the catalog folder straight from the repository by file id, or returns null
   * when no such catalog exists.
   */
  public RepositoryFileAcl getAclFor( String catalogName ) {
    RepositoryFile file = unifiedRepository.getFile( CATALOG_FOLDER + catalogName );
    if(file == null){
      return null;
    }
    return unifiedRepository.getAcl( file.getId() );
  }


  /**
   * removeCatalog and setAclFor both reach the ACL helper only through this accessor, so a
   * subclass overriding it changes ACL handling for both.
   */
  protected IAclNodeHelper getAclHelper() {
    return aclHelper;
  }

}
