// Stand-in for the host's "mondrian:" VFS provider: mondrian:/<catalog> reads the catalog's schema.xml in the repository.
package org.pentaho.platform.repository.solution.filebased;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.io.IOUtils;
import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileObject;
import org.apache.commons.vfs2.provider.AbstractFileSystem;
import org.apache.commons.vfs2.provider.AbstractOriginatingFileProvider;
import org.apache.commons.vfs2.provider.local.GenericFileNameParser;
import org.pentaho.platform.api.repository2.unified.IUnifiedRepository;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.plugin.services.importexport.legacy.MondrianCatalogRepositoryHelper;

public class MondrianVfs extends AbstractOriginatingFileProvider {
  private static final Collection<Capability> CAPABILITIES = Arrays.asList( Capability.READ_CONTENT );

  public MondrianVfs() {
    setFileNameParser( GenericFileNameParser.getInstance() );
  }

  public Collection<Capability> getCapabilities() {
    return CAPABILITIES;
  }

  protected FileSystem doCreateFileSystem( FileName rootName, FileSystemOptions options ) {
    return new AbstractFileSystem( rootName, null, options ) {
      protected FileObject createFile( AbstractFileName name ) {
        return new CatalogFile( name, this );
      }

      protected void addCapabilities( Collection<Capability> caps ) {
        caps.addAll( CAPABILITIES );
      }
    };
  }

  static class CatalogFile extends AbstractFileObject<AbstractFileSystem> {
    CatalogFile( AbstractFileName name, AbstractFileSystem fileSystem ) {
      super( name, fileSystem );
    }

    private byte[] schema() throws Exception {
      InputStream in = new MondrianCatalogRepositoryHelper( PentahoSystem.get( IUnifiedRepository.class ) )
          .getModrianSchemaFiles( getName().getPath().replaceFirst( "^/", "" ) ).get( "schema.xml" );
      return in == null ? null : IOUtils.toByteArray( in );
    }

    protected FileType doGetType() throws Exception {
      return schema() == null ? FileType.IMAGINARY : FileType.FILE;
    }

    protected String[] doListChildren() {
      return new String[0];
    }

    protected long doGetContentSize() throws Exception {
      return schema().length;
    }

    protected InputStream doGetInputStream( int bufferSize ) throws Exception {
      return new ByteArrayInputStream( schema() );
    }
  }
}
