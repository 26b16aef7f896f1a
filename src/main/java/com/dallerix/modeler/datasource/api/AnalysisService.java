/*
 * Publishes and manages OLAP schemas stored as catalogs under /etc/mondrian/ through a catalog
 * service and the plug-in's file service. putMondrianSchema reads the upload, takes the catalog
 * name from the argument or from the schema root's name attribute, stores the catalog with an ACL,
 * and can also rename and retitle it; changeParameters re-adds the stored schema with new
 * datasource parameters. getAnalysisDatasourceList turns the catalogs the user can list into JSON,
 * keeping only those on which every requested permission is held. Failures surface as
 * PlatformImportException with the status codes below, or as plain exceptions naming the catalog.
 */
package com.dallerix.modeler.datasource.api;

import com.dallerix.modeler.auth.FileService;
import com.dallerix.modeler.mondrian.ModelerMondrianCatalog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.pentaho.platform.api.engine.IAuthorizationPolicy;
import org.pentaho.platform.api.engine.PentahoAccessControlException;
import org.pentaho.platform.api.repository2.unified.RepositoryFileAcl;
import org.pentaho.platform.api.repository2.unified.webservices.RepositoryFileAclDto;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.plugin.action.mondrian.catalog.MondrianCatalog;
import org.pentaho.platform.plugin.services.importer.PlatformImportException;
import org.pentaho.platform.repository2.unified.webservices.RepositoryFileAclAdapter;
import org.pentaho.platform.web.http.api.resources.Setting;

import com.sun.jersey.core.header.FormDataContentDisposition;

/**
 * OLAP schemas published as catalogs under /etc/mondrian: publish, caption, datasource parameters, ACL and the
 * list the user may see.
 */
public class AnalysisService {

  /** Import status when the schema is not well-formed XML or has no name. */
  public static final int STATUS_INVALID_SCHEMA = 2;

  /** Import status when the catalog exists and may not be overwritten. */
  public static final int STATUS_CATALOG_EXISTS = 8;

  /**
   * The trailing slash lets a catalog name be appended to form its repository path, such as
   * "/etc/mondrian/Sales".
   */
  private static final String ETC_MONDRIAN = "/etc/mondrian/";

  private final CatalogService catalogService = new AclCatalogService();

  /**
   * Each AnalysisService builds its own instance here rather than using FileService.instance(); it
   * serves ACL checks, access maps and retitling.
   */
  private final FileService fileService = new FileService();

  /**
   * Publishes the schema as the catalog catalogName (the schema's name when empty), replacing origCatalogName when
   * that differs; an existing catalog is replaced only with overwrite, and its ACL kept with notUpdateAcl.
   */
  public void putMondrianSchema(InputStream dataInputStream, FormDataContentDisposition schemaFileInfo,
      String catalogName, String origCatalogName, String catalogCaption, boolean overwrite, boolean notUpdateAcl,
      String parameters, RepositoryFileAclDto acl) throws PentahoAccessControlException, PlatformImportException,
      Exception {
    // The publish permission is checked before the upload is read.
    if (!PentahoSystem.get(IAuthorizationPolicy.class).isAllowed("org.pentaho.security.publish")) {
      throw new PentahoAccessControlException("no permission to publish a schema");
    }
    byte[] schema = IOUtils.toByteArray(dataInputStream);
    String schemaName;
    try {
      // The schema is parsed only to read the root element's name attribute; the DOM gives "" when
      // that attribute is absent, so a blank catalogName then fails with STATUS_INVALID_SCHEMA.
      schemaName = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(schema))
          .getDocumentElement().getAttribute("name");
    } catch (Exception e) {
      throw new PlatformImportException("schema is not well-formed: " + e.getMessage(), STATUS_INVALID_SCHEMA);
    }
    String name = StringUtils.isBlank(catalogName) ? schemaName : catalogName;
    if (StringUtils.isBlank(name)) {
      throw new PlatformImportException("catalog name cannot be empty", STATUS_INVALID_SCHEMA);
    }
    // A rename: origCatalogName "Sales" with name "Sales2" makes replacesOther true, so the old
    // catalog and its ACL are read from "Sales", and "Sales" is removed once "Sales2" exists.
    boolean replacesOther = StringUtils.isNotBlank(origCatalogName) && !origCatalogName.equals(name);
    // Only the target name is checked for existence; with overwrite, an existing catalog is
    // replaced.
    if (isExist(name) && !overwrite) {
      throw new PlatformImportException("catalog " + name + " exists", STATUS_CATALOG_EXISTS);
    }
    MondrianCatalog old = catalogService.getCatalog(replacesOther ? origCatalogName : name, PentahoSessionHolder
        .getSession());
    RepositoryFileAcl repositoryAcl = catalogService.getAclFor(replacesOther ? origCatalogName : name);
    // The incoming ACL wins unless notUpdateAcl is set or no ACL was given; otherwise the old
    // catalog's ACL is carried over.
    if (!notUpdateAcl && acl != null) {
      fileService.prepareAcl(acl);
      repositoryAcl = new RepositoryFileAclAdapter().unmarshal(acl);
    }
    // Given parameters are used as they are; without them, the old catalog's datasource info is
    // kept, or "" is used for a new catalog.
    String datasourceInfo = parameters != null || old == null ? StringUtils.defaultString(parameters)
        : old.getDataSourceInfo();
    catalogService.addCatalog(new ByteArrayInputStream(schema), new ModelerMondrianCatalog(name, datasourceInfo,
        "mondrian:/" + name, null), true, repositoryAcl, PentahoSessionHolder.getSession());
    // The store is confirmed by looking the catalog up again; a failure is reported with status 1.
    if (!isExist(name)) {
      throw new PlatformImportException("catalog " + name + " could not be stored", 1);
    }
    // The old name is removed only after the new catalog is stored, so a failed store leaves the
    // original in place.
    if (replacesOther && isExist(origCatalogName)) {
      catalogService.removeCatalog(origCatalogName, PentahoSessionHolder.getSession());
    }
    if (StringUtils.isNotBlank(catalogCaption)) {
      recaptionCatalog(name, catalogCaption);
    }
  }

  public void recaptionCatalog(String catalogName, String caption) throws Exception {
    if (!fileService.doRecaption(ETC_MONDRIAN + catalogName, caption)) {
      throw new Exception("catalog " + catalogName + " not found");
    }
  }

  /** Replaces the catalog's datasource parameters, keeping its schema and ACL. */
  public void changeParameters(String catalogName, String parameters) throws Exception {
    // Reads the stored schema.xml and re-adds it under the same name; a missing catalog or a
    // missing schema file gives the same not found exception.
    InputStream schema = isExist(catalogName) ? catalogService.getHelper().getModrianSchemaFiles(catalogName).get(
        "schema.xml") : null;
    if (schema == null) {
      throw new Exception("catalog " + catalogName + " not found");
    }
    catalogService.getHelper().addHostedCatalog(schema, catalogName, parameters);
  }

  public boolean isExist(String name) {
    // A blank name is never looked up and counts as missing.
    return StringUtils.isNotBlank(name) && catalogService.getCatalog(name, PentahoSessionHolder.getSession()) != null;
  }

  /**
   * The catalogs the user may see and holds every permission of permissions ("0|1|2|4") on: name, caption,
   * parameters and dataSource.name, and with includeAccessMap the user's access by permission.
   */
  public JSONArray getAnalysisDatasourceList(Boolean includeAccessMap, String permissions) {
    JSONArray list = new JSONArray();
    for (MondrianCatalog catalog : catalogService.listCatalogs(PentahoSessionHolder.getSession(), false)) {
      try {
        // permissions is passed on unchanged to doGetCanAccessList with each catalog's repository
        // path.
        List<Setting> access = fileService.doGetCanAccessList(ETC_MONDRIAN + catalog.getName(), permissions);
        JSONObject accessMap = new JSONObject();
        boolean allowed = true;
        for (Setting setting : access) {
          accessMap.put(setting.getName(), Boolean.parseBoolean(setting.getValue()));
          // A catalog is kept only if every listed permission is true; an empty access list keeps
          // it.
          allowed &= Boolean.parseBoolean(setting.getValue());
        }
        if (!allowed) {
          continue;
        }
        JSONObject item = new JSONObject();
        item.put("name", catalog.getName());
        // A catalog that is not a ModelerMondrianCatalog fails the cast and is dropped by the
        // catch, as any catalog that raises an error is.
        item.put("caption", ((ModelerMondrianCatalog) catalog).getTitle());
        item.put("parameters", catalog.getDataSourceInfo());
        JSONObject dataSource = new JSONObject();
        dataSource.put("name", catalog.getJndi());
        item.put("dataSource", dataSource);
        if (Boolean.TRUE.equals(includeAccessMap)) {
          item.put("accessMap", accessMap);
        }
        list.put(item);
      } catch (Exception e) {
        // a catalog that cannot be read is left out
      }
    }
    return list;
  }

  public void setAnalysisDatasourceAcl(String catalogName, RepositoryFileAclDto acl) throws Exception {
    if (!isExist(catalogName)) {
      throw new Exception("catalog " + catalogName + " not found");
    }
    // The ACL DTO is validated and its blank owner filled before it is converted and set.
    fileService.prepareAcl(acl);
    catalogService.setAclFor(catalogName, new RepositoryFileAclAdapter().unmarshal(acl));
  }
}
