// Stand-in for the host's zip exporter: a file or folder of the repository as a temporary zip.
package org.pentaho.platform.plugin.services.importexport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.api.repository2.unified.IUnifiedRepository;
import org.pentaho.platform.api.repository2.unified.RepositoryFile;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.plugin.services.importexport.exportManifest.ExportManifest;

public class ZipExportProcessor {
  protected String path;
  protected boolean withManifest;
  protected IUnifiedRepository unifiedRepository;
  protected ExportManifest exportManifest = new ExportManifest();

  public ZipExportProcessor( String path, IUnifiedRepository repository, boolean withManifest ) {
    this.path = path;
    this.unifiedRepository = repository;
    this.withManifest = withManifest;
  }

  /** Zips the file or folder with entries relative to its folder, plus exportManifest.xml when asked. */
  public File performExport( RepositoryFile file ) throws ExportException, IOException {
    File zip = File.createTempFile( "repoExport", ".zip" );
    zip.deleteOnExit();
    String base = file.getPath().substring( 0, file.getPath().length() - file.getName().length() );
    exportManifest.getManifestInformation().setRootFolder( base );
    try ( ZipOutputStream zos = new ZipOutputStream( new FileOutputStream( zip ) ) ) {
      if ( file.isFolder() ) {
        zos.putNextEntry( new ZipEntry( getFixedZipEntryName( file, base ) ) );
        exportDirectory( file, zos, base );
      } else {
        exportFile( file, zos, base );
      }
      if ( withManifest ) {
        zos.putNextEntry( new ZipEntry( "exportManifest.xml" ) );
        exportManifest.toXml( zos );
        zos.closeEntry();
      }
    }
    return zip;
  }

  /** The entry name of the file relative to the folder path (folders end with "/"). */
  protected String getFixedZipEntryName( RepositoryFile file, String filePath ) {
    String base = filePath.endsWith( "/" ) ? filePath : filePath + "/";
    String rel = file.getPath().startsWith( base ) ? file.getPath().substring( base.length() ) : file.getName();
    return ExportFileNameEncoder.encodeZipPathName( rel ) + ( file.isFolder() ? "/" : "" );
  }

  public void exportDirectory( RepositoryFile folder, ZipOutputStream out, String filePath ) throws ExportException,
    IOException {
    for ( RepositoryFile c : unifiedRepository.getChildren( folder.getId() ) ) {
      if ( c.isFolder() ) {
        out.putNextEntry( new ZipEntry( getFixedZipEntryName( c, filePath ) ) );
        exportDirectory( c, out, filePath );
      } else {
        exportFile( c, out, filePath );
      }
    }
  }

  /** Writes the file's content; files without content (data nodes) are left out. */
  public void exportFile( RepositoryFile file, ZipOutputStream out, String filePath ) throws ExportException,
    IOException {
    byte[] data = unifiedRepository.getDataForRead( file.getId(), byte[].class );
    if ( data != null ) {
      out.putNextEntry( new ZipEntry( getFixedZipEntryName( file, filePath ) ) );
      out.write( data );
      out.closeEntry();
      exportManifest.add( file.getPath() );
    }
  }

  protected IPentahoSession getSession() {
    return PentahoSessionHolder.getSession();
  }
}
