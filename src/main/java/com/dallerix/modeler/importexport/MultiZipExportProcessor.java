/*
 * Writes zip archives to temporary files, either from a chosen list of repository files and
 * folders or from a chosen set of Mondrian analysis catalogs, and optionally appends an
 * exportManifest.xml. Both export methods use the shared exportManifest field and set it to null
 * when they finish, so call at most one export method per instance.
 */
package com.dallerix.modeler.importexport;

import com.dallerix.modeler.datasource.api.AclCatalogService;
import com.dallerix.modeler.mondrian.ModelerMondrianCatalog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pentaho.platform.api.repository2.unified.IUnifiedRepository;
import org.pentaho.platform.api.repository2.unified.RepositoryFile;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.plugin.action.mondrian.catalog.IMondrianCatalogService;
import org.pentaho.platform.plugin.action.mondrian.catalog.MondrianCatalog;
import org.pentaho.platform.plugin.services.importexport.ExportException;
import org.pentaho.platform.plugin.services.importexport.ExportFileNameEncoder;
import org.pentaho.platform.plugin.services.importexport.ZipExportProcessor;
import org.pentaho.platform.plugin.services.importexport.exportManifest.ExportManifest;
import org.pentaho.platform.plugin.services.importexport.exportManifest.Parameters;
import org.pentaho.platform.plugin.services.importexport.exportManifest.bindings.ExportManifestMondrian;
import org.pentaho.platform.plugin.services.importexport.legacy.MondrianCatalogRepositoryHelper;
import org.pentaho.platform.repository2.ClientRepositoryPaths;

public class MultiZipExportProcessor extends ZipExportProcessor {


    /**
     * Written out as exportManifest.xml; performExportCatalogList adds a Mondrian entry per
     * exported catalog.
     */
    protected ExportManifest exportManifest = new ExportManifest();
    private static final Log log = LogFactory.getLog(MultiZipExportProcessor.class);

    public MultiZipExportProcessor(String path, IUnifiedRepository repository, boolean withManifest) {
        super(path, repository, withManifest);
    }

    /**
     * Read through the getter, so a subclass can supply a different catalog source by overriding
     * getMondrianCatalogService.
     */
    protected IMondrianCatalogService mondrianCatalogService = new AclCatalogService();

    public IMondrianCatalogService getMondrianCatalogService() {
        return mondrianCatalogService;
    }

    /**
     * Folders get a directory entry before exportDirectory writes their contents, plain files go
     * through exportFile, and entry names are computed relative to the export path. The temporary
     * zip is deleted when the JVM exits.
     */
    public File performExportList(List<RepositoryFile> exportRepositoryFileList) throws ExportException, IOException {
        File exportFile = null;
        exportFile = File.createTempFile("repoExport", ".zip");
        exportFile.deleteOnExit();
        String filePath = new File(path).getPath();
        if (filePath == null) {
            filePath = "/";
        }
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(exportFile))) {
            exportManifest.getManifestInformation().setRootFolder(path);
            for (RepositoryFile exportRepositoryFile : exportRepositoryFileList) {
                if (exportRepositoryFile.isFolder()) {
                    // The repository root gets no directory entry of its own; its contents are
                    // still exported.
                    if (!(ClientRepositoryPaths.getRootFolderPath().equals(exportRepositoryFile.getPath()))) {
                        zos.putNextEntry(new ZipEntry(getFixedZipEntryName(exportRepositoryFile, filePath)));
                    }
                    exportDirectory(exportRepositoryFile, zos, filePath);
                } else {
                    exportFile(exportRepositoryFile, zos, filePath);
                }
            }
            if (withManifest) {
                // Export the manifest
                ZipEntry entry = new ZipEntry("exportManifest.xml"); //$NON-NLS-1$
                zos.putNextEntry(entry);
                // Manifest errors are only logged, so the zip is still returned, possibly with an
                // empty or partial manifest entry.
                try {
                    exportManifest.toXml(zos);
                } catch (Exception e) {
                    log.error("Error generating export XML");
                }
                zos.closeEntry();
            }
        }

        exportManifest = null;

        return exportFile;
    }

    /**
     * Only catalogs whose names appear in exportList are written; names that match no listed
     * catalog are skipped without error.
     */
    public File performExportCatalogList(List<String> exportList) throws ExportException, IOException {
        File exportFile = null;
        exportFile = File.createTempFile("repoExport", ".zip");
        exportFile.deleteOnExit();
        List<MondrianCatalog> catalogs = getMondrianCatalogService().listCatalogs(getSession(), false);
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(exportFile))) {
            for (MondrianCatalog catalog : catalogs) {

                if (!exportList.contains(catalog.getName())) {
                    continue;
                }
                Map<String, InputStream> files = getMondrianCatalogRepositoryHelper().getModrianSchemaFiles(catalog.getName());
                ExportManifestMondrian mondrian = new ExportManifestMondrian();
                // mondrian
                for (String fileName : files.keySet()) {
                    String path = "_datasources/analysis/" + catalog.getName() + "/" + fileName; //$NON-NLS-1$
                    ZipEntry zipEntry = new ZipEntry(ExportFileNameEncoder.encodeZipPathName(path));
                    InputStream inputStream = files.get(fileName);
                    // The annotated schema gets no zip entry at all; its stream is closed here
                    // because the finally block below is never reached.
                    if (fileName.equals("schema.annotated.xml")) {
                        IOUtils.closeQuietly(inputStream);
                        continue;
                    } else if ("annotations.xml".equals(fileName)) { //$NON-NLS-1$
                        mondrian.setAnnotationsFile(path);
                    } else {
                        mondrian.setCatalogName(catalog.getName());
                        try {
                            // setTitle is looked up by reflection; when the method is absent or
                            // the catalog is not a ModelerMondrianCatalog, the exception is
                            // swallowed and no title is set.
                            mondrian.getClass().getDeclaredMethod("setTitle", String.class).invoke(mondrian, ((ModelerMondrianCatalog)catalog).getTitle());
                        } catch (Exception e) {

                        }
                        boolean xmlaEnabled = parseXmlaEnabled(catalog.getDataSourceInfo());
                        mondrian.setXmlaEnabled(xmlaEnabled);
                        mondrian.setFile(path);
                        Parameters mondrianParameters = new Parameters();
                        mondrianParameters.put("Provider", "mondrian"); //$NON-NLS-1$
                        // XML escapes in the JNDI name are undone, so a&amp;b is stored as a&b.
                        mondrianParameters.put("DataSource", StringEscapeUtils.unescapeXml(catalog.getJndi())); //$NON-NLS-1$
                        mondrianParameters.put("EnableXmla", Boolean.toString(xmlaEnabled)); //$NON-NLS-1$
                        mondrian.setParameters(mondrianParameters);
                    }

                    // A failed copy is logged and the loop moves on; the stream and the entry are
                    // closed either way.
                    try {
                        zos.putNextEntry(zipEntry);
                        IOUtils.copy(inputStream, zos);
                    } catch (IOException e) {
                        log.warn(e.getMessage(), e);
                    } finally {
                        IOUtils.closeQuietly(inputStream);
                        try {
                            zos.closeEntry();
                        } catch (IOException ignored) {

                        }
                    }
                }
                // A catalog whose files include no schema gets its files into the zip but no
                // manifest entry.
                if (mondrian.getCatalogName() != null && mondrian.getFile() != null) {
                    exportManifest.addMondrian(mondrian);
                }

            }
            if (withManifest) {
                ZipEntry entry = new ZipEntry("exportManifest.xml"); //$NON-NLS-1$
                zos.putNextEntry(entry);
                try {
                    exportManifest.toXml(zos);
                } catch (Exception e) {
                    log.error("Error generating export XML");
                }
                zos.closeEntry();
            }

        }

        exportManifest = null;

        return exportFile;
    }

    /**
     * 搜索xmla参数
     * @param dataSourceInfo
     * @return
     */
    boolean parseXmlaEnabled(String dataSourceInfo){
        // Reads the value after the first EnableXmla= up to the next semicolon or the end, then
        // strips quotes; for example Provider=mondrian;EnableXmla="true"; gives "true" and so
        // true. A missing key or any value other than true, in any case, gives false. The string
        // must be non-null.
        String key = "EnableXmla=";
        int pos = dataSourceInfo.indexOf(key);
        if(pos == -1)
            return false;
        int end = dataSourceInfo.indexOf(";",pos) > -1 ? dataSourceInfo.indexOf(";",pos) : dataSourceInfo.length();
        String xmlaEnabled =  dataSourceInfo.substring(pos+key.length(),end);
        return xmlaEnabled == null ? false : Boolean.parseBoolean(xmlaEnabled.replace("\"",""));
    }

    /**
     * A new helper is built on each call, bound to the repository from PentahoSystem rather than
     * the one passed to the constructor.
     */
    protected MondrianCatalogRepositoryHelper getMondrianCatalogRepositoryHelper() {
        return new MondrianCatalogRepositoryHelper(PentahoSystem.get(IUnifiedRepository.class));
    }
}
