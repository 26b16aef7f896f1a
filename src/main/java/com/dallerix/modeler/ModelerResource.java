/*
 * Serves the modeler's REST endpoints under datafor-modeler/api. GET handlers return HTML pages
 * read from the plugin directory with placeholders filled in. POST handlers answer JSON about a
 * named database connection. Each POST handler resolves the connection by name through
 * ConnectionServiceImpl and gets a DatabaseMeta from MultitableDatasourceService for quoting. It
 * then lists schemas, tables or columns, previews rows, or reads distinct members. Failures are
 * caught and reported in the same JSON shape with success and msg keys rather than thrown, and the
 * static joinMap is shared state read by the schema listing.
 */
package com.dallerix.modeler;

import com.dallerix.modeler.datasource.wizard.service.impl.ConnectionServiceImpl;
import com.dallerix.modeler.datasource.wizard.service.impl.MultitableDatasourceService;
import com.dallerix.modeler.mondrian.SecurityDynamicSchemaProcessor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import mondrian.util.JacksonUtil;
import mondrian.util.ParserUtil;
import mondrian.web.dto.Parameter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.pentaho.database.model.IDatabaseConnection;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.platform.engine.core.system.PentahoRequestContextHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;

@Path("/datafor-modeler/api")
public class ModelerResource {
	protected static final Log logger = LogFactory.getLog(ModelerResource.class);
	/**
	 * Resolved once when the class loads, from the Pentaho application context; every page handler
	 * appends its resources/ui file path to it.
	 */
	private static final String PLUGIN_DIR = PentahoSystem.getApplicationContext().getSolutionPath("system/datafor-modeler/");
	/**
	 * Used by preview to look up stored definitions for parameter names found in SQL.
	 */
	protected ParameterResource parameterResource = new ParameterResource();
	/**
	 * Source of the caption maps for tables, fields and members in metadataTables and members.
	 */
	protected DictMapResource dictMapResource = new DictMapResource();

	/**
	 * Join types offered per database short name, looked up in metadataSchemas with
	 * getShortName(); a type not listed here falls back to inner only. The map is static and
	 * shared, and the three lists below are reused as the same instance under many keys, so
	 * changing an element of one list changes it for every database mapped to it.
	 */
	public static Map<String, List<String>> joinMap = new HashMap<>();
	static {
		List<String> type2 = Arrays.asList("inner","left");
		List<String> type3 = Arrays.asList("inner","left","right");
		List<String> type4 = Arrays.asList("inner","left","right","full");
		joinMap.put("CLICKHOUSE", type4);
		joinMap.put("DB2",type4);
		joinMap.put("DORIS", type4);
		joinMap.put("GAUSSDB200",type4);
		joinMap.put("GREENPLUM", type4);
		joinMap.put("GOOGLEBIGQUERY",type2);
		joinMap.put("HANA", type4);
		joinMap.put("HYPERSONIC", type4);
		// INFLUXDB gets an empty list, so clients receive no join type for it, unlike unknown
		// types, which receive inner.
		joinMap.put("INFLUXDB", new ArrayList<>());
		joinMap.put("INFORMIX", type4);
		joinMap.put("MARIADB", type3);
		joinMap.put("MONGODB", type3);
		joinMap.put("MSACCESS", type3);
		joinMap.put("MSSQLNative", type4);
		joinMap.put("MYSQL", type3);
		joinMap.put("MSSQL", type4);
		joinMap.put("MONETDB", type4);
		joinMap.put("OPENGAUSS", type4);
		joinMap.put("ORACLE", type4);
		joinMap.put("POSTGRESQL", type4);
		joinMap.put("REDSHIFT", type4);
		joinMap.put("SNOWFLAKEHV", type4);
		joinMap.put("TERADATA", type4);
		joinMap.put("TIDB", type4);
		joinMap.put("TRANSWARPINCEPTOR", type4);
		joinMap.put("VERTICA", type4);
		joinMap.put("VERTICA5", type4);
	}

	/**
	 * Reads index.html from the plugin UI folder as UTF-8 and replaces every __WEBAPP_NAME__ with
	 * the request's context path and every __LOAD_VARIABLE__ with
	 * DataforCoreResources.getLoadTime(). Returns null when the file is absent or when reading or
	 * replacing throws.
	 */
	@GET
	@Produces(MediaType.TEXT_HTML)
	@Path("/index")
	public String pageIndex(@Context HttpServletRequest req, @Context HttpServletResponse res) {
		String webName = PentahoRequestContextHolder.getRequestContext().getContextPath();
		String html = null;
		String uiFilePath = PLUGIN_DIR + "/resources/ui/index.html";
		File pathFile = new File(uiFilePath);
		// A missing template returns null without attempting a read.
		if (!pathFile.exists())
			return html;
		try {
			html = FileUtils.readFileToString(pathFile, "utf-8");
			html = html.replace("__WEBAPP_NAME__", webName);
			html = html.replace("__LOAD_VARIABLE__", DataforCoreResources.getLoadTime());
		} catch (Exception exp) {
			html = null;
		}
		return html;
	}

	/**
	 * Same template handling as pageIndex, applied to edit.html.
	 */
	@GET
	@Produces(MediaType.TEXT_HTML)
	@Path("/edit")
	public String pageUpdate(@Context HttpServletRequest req, @Context HttpServletResponse res) {
		String webName = PentahoRequestContextHolder.getRequestContext().getContextPath();
		String html = null;
		String uiFilePath = PLUGIN_DIR + "/resources/ui/edit.html";
		File pathFile = new File(uiFilePath);
		if (!pathFile.exists())
			return html;
		try {
			html = FileUtils.readFileToString(pathFile, "utf-8");
			html = html.replace("__WEBAPP_NAME__", webName);
			html = html.replace("__LOAD_VARIABLE__", DataforCoreResources.getLoadTime());
		} catch (Exception exp) {
			html = null;
		}
		return html;
	}
	
	/**
	 * Same template handling as pageIndex, applied to data.html.
	 */
	@GET
	@Produces(MediaType.TEXT_HTML)
	@Path("/data")
	public String pageData(@Context HttpServletRequest req, @Context HttpServletResponse res) {
		String webName = PentahoRequestContextHolder.getRequestContext().getContextPath();
		String html = null;
		String uiFilePath = PLUGIN_DIR + "/resources/ui/data.html";
		File pathFile = new File(uiFilePath);
		if (!pathFile.exists())
			return html;
		try {
			html = FileUtils.readFileToString(pathFile, "utf-8");
			html = html.replace("__WEBAPP_NAME__", webName);
			html = html.replace("__LOAD_VARIABLE__", DataforCoreResources.getLoadTime());
		} catch (Exception exp) {
			html = null;
		}
		return html;
	}

	/**
	 * Same template handling as pageIndex, applied to measure.html.
	 */
	@GET
	@Produces(MediaType.TEXT_HTML)
	@Path("/measure")
	public String pageMeasure(@Context HttpServletRequest req, @Context HttpServletResponse res) {
		String webName = PentahoRequestContextHolder.getRequestContext().getContextPath();
		String html = null;
		String uiFilePath = PLUGIN_DIR + "/resources/ui/measure.html";
		File pathFile = new File(uiFilePath);
		if (!pathFile.exists())
			return html;
		try {
			html = FileUtils.readFileToString(pathFile, "utf-8");
			html = html.replace("__WEBAPP_NAME__", webName);
			html = html.replace("__LOAD_VARIABLE__", DataforCoreResources.getLoadTime());
		} catch (Exception exp) {
			html = null;
		}
		return html;
	}

	/**
	 * Same template handling as pageIndex, applied to auth_index.html.
	 */
	@GET
	@Produces(MediaType.TEXT_HTML)
	@Path("/viewAuth")
	public String authViewPage(@Context HttpServletRequest req, @Context HttpServletResponse res) {
		String webName = PentahoRequestContextHolder.getRequestContext().getContextPath();
		String html = null;
		String uiFilePath = PLUGIN_DIR + "/resources/ui/auth_index.html";
		File pathFile = new File(uiFilePath);
		if (!pathFile.exists())
			return html;
		try {
			html = FileUtils.readFileToString(pathFile, "utf-8");
			html = html.replace("__WEBAPP_NAME__", webName);
			html = html.replace("__LOAD_VARIABLE__", DataforCoreResources.getLoadTime());
		} catch (Exception exp) {
			html = null;
		}
		return html;
	}

	/**
	 * Same template handling as pageIndex, applied to auth_edit.html.
	 */
	@GET
	@Produces(MediaType.TEXT_HTML)
	@Path("/editAuth")
	public String authEditPage(@Context HttpServletRequest req, @Context HttpServletResponse res) {
		String webName = PentahoRequestContextHolder.getRequestContext().getContextPath();
		String html = null;
		String uiFilePath = PLUGIN_DIR + "/resources/ui/auth_edit.html";
		File pathFile = new File(uiFilePath);
		if (!pathFile.exists())
			return html;
		try {
			html = FileUtils.readFileToString(pathFile, "utf-8");
			html = html.replace("__WEBAPP_NAME__", webName);
			html = html.replace("__LOAD_VARIABLE__", DataforCoreResources.getLoadTime());
		} catch (Exception exp) {
			html = null;
		}
		return html;
	}
	
	/**
	 * Lists the schemas of a connection together with its quote characters, database type name and
	 * allowed join types. For upload-dataset connections the connection name itself is the only
	 * schema. Otherwise two service lookups are merged, and a failure in either is recorded under
	 * errorFromSchema or errorFromTable instead of failing the request. data holds the merged
	 * names, each with a default flag; data2 and data3 hold the two raw lists, and default names
	 * the schema to preselect.
	 */
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/metadata/schemas")
	public String metadataSchemas (
			@FormParam("connection") String connectionName,
			@FormParam("schema") String schemaName,
			@FormParam(value = "refresh") @DefaultValue("true") Boolean refresh
			) {
		JSONObject json = new JSONObject();
		try {
			// A missing name is rejected before any connection lookup; the finally block still
			// returns this same JSON.
			if (connectionName == null || "".equals(connectionName)) {
				json.put("success", false);
				json.put("msg", "parameter connection cannot be empty");
				return json.toString();
			}

			ConnectionServiceImpl connectionServiceImpl = new ConnectionServiceImpl();
			IDatabaseConnection connection = connectionServiceImpl.getConnectionByName(connectionName);

			MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
			DatabaseMeta databaseMeta = multitableDatasourceService.getDatabaseMeta(connection);
			json.put("startQuote", databaseMeta.getStartQuote());
			json.put("endQuote", databaseMeta.getEndQuote());
			json.put("databaseTypeName", connection.getDatabaseType().getName());
			// Keyed by the short name, not the display name put above; a short name absent from
			// joinMap yields a list holding only inner.
			json.put("joinType", joinMap.getOrDefault(connection.getDatabaseType().getShortName(), Arrays.asList("inner")));
			List<String> schemaNames;
			List<String> tableSchemaNames;
			List<String> listedSchemaNames;
			if (connectionServiceImpl.isUploadDatasetConnection(connection)) {
				tableSchemaNames = new ArrayList<String>();
				tableSchemaNames.add(connectionName);
				listedSchemaNames = new ArrayList<String>();
				listedSchemaNames.add(connectionName);
				schemaNames = new ArrayList<>();
				schemaNames.add(connectionName);
			}else {
				try {
					listedSchemaNames = multitableDatasourceService.retrieveSchemasOptimize(connection);
				} catch (Exception e) {
					listedSchemaNames = new ArrayList<String>();
					json.put("errorFromSchema", e.getMessage());
				}

				// The merge keeps the optimized list's order first, then appends table-derived
				// names not already present; example: listed [a, b] and table [b, c] give [a, b,
				// c].
				schemaNames = new ArrayList<>();
				schemaNames.addAll(listedSchemaNames);
				
				try {
					tableSchemaNames = multitableDatasourceService.retrieveSchemas(connection);
				} catch (Exception e) {
					tableSchemaNames = new ArrayList<String>();
					json.put("errorFromTable", e.getMessage());
				}
				
				for(String s:tableSchemaNames) {
					if(!schemaNames.contains(s)) {
						schemaNames.add(s);
					}
				}
			}

			// The connection's database name is the first choice of default schema, and a schema
			// equal to it is flagged default in the loop below.
			String dbname = connection.getDatabaseName();
			String defaultSchema = dbname;
			boolean hasDbname = false;
			JSONArray schemaJa = new JSONArray();

			for (String schema : schemaNames) {
				JSONObject schemaJo = new JSONObject();
				schemaJo.put("name" ,schema);

				boolean isDefault = schema.equals(dbname);
				schemaJo.put("default", isDefault);
				if(isDefault) {
					hasDbname = true;
				}

				schemaJa.put(schemaJo);
			}

			json.put("success", true);
			json.put("msg", "success");
			json.put("data", schemaJa);
			json.put("data2", listedSchemaNames);
			json.put("data3", tableSchemaNames);
			// When no schema equals the database name, the first schema named exactly public is
			// flagged instead and becomes default. If neither exists, default still reports the
			// database name even though no entry is flagged.
			if(!hasDbname) {
				JSONArray data = json.optJSONArray("data");
				int size = data.length();
				boolean hasPublic = false;
				for(int i=0;i<size;i++) {
					JSONObject piece = data.optJSONObject(i);
					String schema = piece.optString("name");
					if("public".equals(schema)) {
						hasPublic = true;
						piece.put("default", true);
						break;
					}
				}
				
				if(hasPublic)
					defaultSchema = "public";
			}
			json.put("default", defaultSchema);
			json.put("dbname", dbname);
		} catch (Exception e) {
			e.printStackTrace();
			json.put("success", false);
			json.put("msg",  e.getMessage());
		} finally {
			// Returning from finally means every exit, the early returns included, ends with this
			// string, and any exception thrown inside the catch block is discarded.
			return json.toString();
		}
	}
	
	/**
	 * Checks tables against a connection. tables must be a non-empty JSON array; input problems
	 * return code 400 and service failures code 500. The array parsed from the request is handed
	 * to checkTablesExist and then returned as data, so whatever that call sets on its elements
	 * reaches the client.
	 */
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/metadata/tables/exist")
	public String metadataExistTables (
			@FormParam("connection") String connectionName, @FormParam("tables") String inTables 
			) {
		JSONObject json = new JSONObject();
		try {
			if (connectionName == null || "".equals(connectionName)) {
				json.put("success", false);
				json.put("code", 400);
				json.put("msg", "parameter connection cannot be empty");
				return json.toString();
			}
			
			if (StringUtils.isEmpty(inTables)) {
				json.put("success", false);
				json.put("code", 400);
				json.put("msg", "parameter tables cannot be empty");
				return json.toString();
	        }
			
			JSONArray jsonArray;
			int size;
			try {
				jsonArray = new JSONArray(inTables);
				size = jsonArray.length();
	        }catch(Exception wrongParam) {
	        	json.put("success", false);
				json.put("code", 400);
				json.put("msg", "parameter tables is invalid");
				return json.toString();
	        }

			if(size == 0) {
				json.put("success", false);
				json.put("code", 400);
				json.put("msg", "parameter tables is invalid");
				return json.toString();
			}
			ConnectionServiceImpl connectionServiceImpl = new ConnectionServiceImpl();
			IDatabaseConnection connection = connectionServiceImpl.getConnectionByName(connectionName);
			MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
			
			multitableDatasourceService.checkTablesExist(jsonArray, connection);
			json.put("data", jsonArray);
			json.put("code", 200);
			json.put("success", true);
		} catch (Exception e) {
			// The puts are wrapped so that a failure while building the error still lets finally
			// return whatever was set.
			try {
				json.put("success", false);
				json.put("code", 500);
				json.put("msg",  e.getMessage());
			}catch(Exception ee) {}
		} finally {
			return json.toString();
		}
	}

	
	/**
	 * Returns tables and their fields for one or more schemas. schema and table each accept either
	 * a JSON array of strings or one plain name, and tables accepts an array of objects with type,
	 * name and schema. The output for each schema is either an array of table objects or an object
	 * mapping table name to its field array. The array form is used when useArr, a caption option
	 * or any query is involved.
	 */
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/metadata/tables")
	public String metadataTables (
			@FormParam("connection") String connectionName, @FormParam("schema") String schemaName,
			@FormParam("table") String inTableName, @FormParam("tables") String inTables,
			@FormParam(value = "refresh") @DefaultValue("true") Boolean refresh,
			@FormParam(value = "useArr") @DefaultValue("false") Boolean useArr,
			@FormParam("includeQuery") @DefaultValue("false") Boolean includeQuery,
			@FormParam("includeField") @DefaultValue("true") Boolean includeField,
			@FormParam("includeCaption") @DefaultValue("false") Boolean includeCaption,
			@FormParam("includeFieldCaption") @DefaultValue("false") Boolean includeFieldCaption,
			@FormParam("usemeta") @DefaultValue("true") Boolean useJdbcMeta
			) {
		JSONObject json = new JSONObject();
		try {
			if (connectionName == null || "".equals(connectionName)) {
				json.put("success", false);
				json.put("msg", "parameter connection cannot be empty");
				return json.toString();
			}
			
			ConnectionServiceImpl connectionServiceImpl = new ConnectionServiceImpl();
			IDatabaseConnection connection = connectionServiceImpl.getConnectionByName(connectionName);

			MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
			DatabaseMeta databaseMeta = multitableDatasourceService.getDatabaseMeta(connection);
			json.put("startQuote", databaseMeta.getStartQuote());
			json.put("endQuote", databaseMeta.getEndQuote());
			
			List<String> schemaNames;
			// With no schema given, every schema the service retrieves is scanned.
			if(schemaName == null || "".equals(schemaName)) {
				schemaNames = multitableDatasourceService.retrieveSchemas(connection);
			}else {
				schemaNames = new ArrayList<>(0);
				// Example: ["s1","s2"] gives two schemas, while plain s1 fails to parse as an
				// array and is used as one name.
				try {
					JSONArray jsonArray = new JSONArray(schemaName);
					int size = jsonArray.length();
					for(int i=0;i<size;i++) {
						schemaNames.add(jsonArray.optString(i));
					}
				}catch(Exception e) {
					schemaNames.add(schemaName);
				}
			}
			
			List<String> tableNames = new ArrayList<>(0);
			List<String> queryNames = new ArrayList<>(0);
			if(StringUtils.isNotEmpty(inTableName)) {
				try {
					JSONArray jsonArray = new JSONArray(inTableName);
					int size = jsonArray.length();
					for(int i=0;i<size;i++) {
						tableNames.add(jsonArray.optString(i));
					}
				}catch(Exception e) {
					tableNames.add(inTableName);
				}
			}
			
			Map<String, JSONObject> tableInfos = new HashMap<>();
			
			// Each entry is keyed by databaseMeta's quoted combination of its schema and name, so
			// it can be matched against tableNames later. Type 3 entries are queries and are kept
			// by bare name; any other type, 1 by default, is a table.
			if(StringUtils.isNotEmpty(inTables)) {
				try {
					JSONArray jsonArray = new JSONArray(inTables);
					int size = jsonArray.length();
					for(int i=0;i<size;i++) {
						JSONObject p = jsonArray.optJSONObject(i);
						String type = p.optString("type", "1");
						String name = p.optString("name");
						String schema = p.optString("schema");
						String fulltablename = databaseMeta.getQuotedSchemaTableCombination(schema, name);
						tableInfos.put(fulltablename, p);
						
						if("3".equals(type)) {
							queryNames.add(name);
						}else {
							tableNames.add(fulltablename);
						}
					}
				}catch(Exception e) {
					json.put("success", false);
					json.put("msg", "parameter tables is invalid");
					return json.toString();
				}
			}

			JSONObject schemaJo = new JSONObject();
			
			// A single empty array is placed wherever fields are unavailable, so every such table
			// refers to the same instance.
			JSONArray emptyFields = new JSONArray();
			// Decided once before the loop. When names were given, the same names are looked up in
			// every schema; otherwise each schema supplies its own tables.
			boolean named = tableNames.size() != 0 || queryNames.size() != 0;

			for (String schema : schemaNames) {
				JSONArray querys = null;
				if(named) {
					if(queryNames.size() > 0) {
						// Saved queries for the current schema are fetched only when some query
						// was named.
						querys = new QueryConfigResource().innerQuery(null, connectionName, schema, null, "1").optJSONArray("data");
					}
				}else {
					// Unnamed mode replaces tableInfos, tableNames and queryNames for each schema,
					// so nothing from the previous schema carries over.
					tableInfos = multitableDatasourceService.getDatabaseTableInfos(connection, schema);
					tableNames = new ArrayList<String>(tableInfos.keySet());
					queryNames = new ArrayList<>(0);
					
					// Saved queries join the listing only when includeQuery is set, and their
					// tbname values become the query names.
					if(includeQuery) {
						querys = new QueryConfigResource().innerQuery(null, connectionName, schema, null, "1").optJSONArray("data");
						int size = querys == null ? 0 : querys.length();
						if(size > 0) {
							for(int i=0;i<size;i++) {
								JSONObject q = querys.optJSONObject(i);
								queryNames.add(q.optString("tbname"));
							}
						}
					}
				}

				// Array form. Table objects found in tableInfos are the very objects from the
				// request or from the service, and they are mutated here with caption and fields.
				if (useArr || includeCaption || includeFieldCaption || queryNames.size() > 0) {
					Map<String, String> captionMap = null;
					if(includeCaption) {
						captionMap = dictMapResource.fetchMap(null, null,"1",connectionName, schema, null, null);
					}
					JSONArray tableJa = new JSONArray();

					for (String fullTableName : tableNames) {
						JSONObject tableJo = tableInfos.get(fullTableName);
						// A named table with no info entry gets a fresh object holding the table
						// part of the full name and type 1.
						if(tableJo == null) {
							tableJo = new JSONObject();
							String tableName = MultitableDatasourceService.getSchemaTablePair(databaseMeta, fullTableName)[1];
							tableJo.put("name", tableName);
							tableJo.put("type", "1");
						}
						tableJa.put(tableJo);
						String tableName = tableJo.optString("name");

						if(captionMap != null) {
							String caption = captionMap.get(tableName);
							if (caption != null)
								tableJo.put("caption", caption);
						}

						// A field lookup failure for one table does not fail the request; that
						// table just gets the empty fields array.
						if(includeField) {
							try {
								JSONArray fields = multitableDatasourceService.getTableFieldsInfo(schema, tableName, connection, refresh, useJdbcMeta);
								tableJo.put("fields", fields);
								
								if(includeFieldCaption) {
									// Field captions are fetched per table, by connection, schema
									// and table name, and matched to fields by name.
									Map<String, String> fieldCaptionMap = dictMapResource.fetchMap(null, null, "2",connectionName, schema, tableName, null);
									if(fieldCaptionMap != null && fieldCaptionMap.size() > 0) {
										int fieldSize = fields.length();
										for(int k=0;k<fieldSize;k++) {
											JSONObject f = fields.optJSONObject(k);
											String caption = fieldCaptionMap.get(f.optString("name"));
											if (caption != null)
												f.put("caption", caption);
										}
									}
								}
							} catch (Exception e) {
								tableJo.put("fields", emptyFields);
							}
						}else {
							tableJo.put("fields", emptyFields);
						}
					}
					// Query entries are appended after the tables. A name with no matching tbname
					// among the fetched queries still gets an entry, with no sql and empty fields.
					// If the fetch returned nothing, no query entries are added at all.
					if(queryNames.size() > 0) {
						int size = querys == null ? 0 : querys.length();
						if(size > 0) {
							Map<String, String> sqlMap = new HashMap<String, String>();
							for(int i=0;i<size;i++) {
								JSONObject q = querys.optJSONObject(i);
								sqlMap.put(q.optString("tbname"), q.optString("sql"));
							}
							for(String tableName:queryNames) {
								JSONObject tableJo = new JSONObject();
								tableJa.put(tableJo);
								tableJo.put("name", tableName);
                        		tableJo.put("type", "3");
                        		
                        		if(captionMap != null) {
	                        		String caption = captionMap.get(tableName); 
									if (caption != null)
										tableJo.put("caption", caption);
                        		}
                        		
                        		String sql = sqlMap.get(tableName);
                        		tableJo.put("sql", sql);
                        		if(includeField && sql != null) {
                        			try{
                        				// Runs the query from row 0 with a limit of 1 to read its
                        				// column metadata from meta.
                        				JSONObject sqlResult = multitableDatasourceService.getSqlResultOptimize(sql, connection, 0,1);
										JSONArray fields = sqlResult.optJSONArray("meta");
										tableJo.put("fields", fields);

										if(includeFieldCaption) {
											Map<String, String> fieldCaptionMap = dictMapResource.fetchMap(null, null, "2",connectionName, schema, tableName, null); 
											if(fieldCaptionMap != null && fieldCaptionMap.size() > 0) {
												int fieldSize = fields.length();
												for(int k=0;k<fieldSize;k++) {
													JSONObject f = fields.optJSONObject(k);
													String caption = fieldCaptionMap.get(f.optString("name")); 
													if (caption != null) 
														f.put("caption", caption);
												}
											}
                        				}
                        			}catch(Exception e) {
                        				tableJo.put("fields", emptyFields);
                        			}
                        		}else {
                        			tableJo.put("fields", emptyFields);
                        		}
							}
						}
					}
					
					schemaJo.put(schema, tableJa);
				} else {
					// Compact form maps the bare table name, split from the full name, to its
					// field array; tableInfos, captions and types are not consulted here.
					JSONObject tableJo = new JSONObject();

					for (String fullTableName : tableNames) {
						
						String tableName = MultitableDatasourceService.getSchemaTablePair(databaseMeta, fullTableName)[1];
						
						if(includeField) {
							try {
								JSONArray fields = multitableDatasourceService.getTableFieldsInfo(schema, tableName, connection, refresh, useJdbcMeta);
								tableJo.put(tableName, fields);
							} catch (Exception e) {
								tableJo.put(tableName, emptyFields);
							}
						}else {
							tableJo.put(tableName, emptyFields);
						}
					}
					
					schemaJo.put(schema, tableJo);
				}
			}

			json.put("success", true);
			json.put("msg", "success");
			json.put("data", schemaJo);
		} catch (Exception e) {
			e.printStackTrace();
			json.put("success", false);
			json.put("msg",  e.getMessage());
		} finally {
			return json.toString();
		}
	}

	/**
	 * Attaches a field list to each {schema, table} object of the pairs array and returns the
	 * array as data. Invalid JSON and an empty array both get the not-empty message. A lookup
	 * failure for one pair leaves that pair without a fields key while the other pairs still get
	 * theirs.
	 */
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/metadata/columns")
	public String metadataColumns (
			@FormParam("connection") String connectionName,
			@FormParam("pairs") String pairs,
			@FormParam(value = "refresh") @DefaultValue("true") Boolean refresh,
			@FormParam("usemeta") @DefaultValue("true") Boolean useJdbcMeta
			) {
		JSONObject json = new JSONObject();
		try {
			if (connectionName == null || "".equals(connectionName)) {
				json.put("success", false);
				json.put("msg", "parameter connection cannot be empty");
				return json.toString();
			}
			
			if (pairs == null || "".equals(pairs)) {
				json.put("success", false);
				json.put("msg", "parameter pairs must be json");
				return json.toString();
			}
			
			ConnectionServiceImpl connectionServiceImpl = new ConnectionServiceImpl();
			IDatabaseConnection connection = connectionServiceImpl.getConnectionByName(connectionName);

			MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
			DatabaseMeta databaseMeta = multitableDatasourceService.getDatabaseMeta(connection);
			json.put("startQuote", databaseMeta.getStartQuote());
			json.put("endQuote", databaseMeta.getEndQuote());
			
			JSONArray pairsArr = null;
			try {
				pairsArr = new JSONArray(pairs);
			}catch(Exception e) {}
			
			int size = pairsArr == null ? 0 : pairsArr.length(); 
			if(size == 0) {
				json.put("success", false);
				json.put("msg", "parameter pairs must be not empty");
				return json.toString();
			}else {
				for(int i=0;i<size;i++) {
					// A non-object element gives null here; the resulting exception is swallowed
					// by the inner catch, so that element comes back unchanged.
					JSONObject pair = pairsArr.optJSONObject(i);
					try {
						JSONArray fields = multitableDatasourceService.getTableFieldsInfo(
								pair.optString("schema"), pair.optString("table"), connection, refresh, useJdbcMeta);
						pair.put("fields", fields);
					} catch (Exception e) {}
				}

				json.put("success", true);
				json.put("msg", "success");
				json.put("data", pairsArr);
			}
		} catch (Exception e) {
			e.printStackTrace();
			json.put("success", false);
			json.put("msg",  e.getMessage());
		} finally {
			return json.toString();
		}
	}

	/**
	 * Runs a preview query over a table or over given SQL and returns rows and column metadata.
	 * The SQL comes from, in order of preference, the sql parameter, a select list built from
	 * columns over the table, or select * on the table. Whatever SQL results passes through
	 * SecurityDynamicSchemaProcessor.effectAuthSql before it runs. testMode 1, 2 or 3 selects an
	 * alternative service call; any other value uses the parameter-aware path with start and
	 * limit.
	 */
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/metadata/preview")
	public String preview (
			@FormParam("connection") String connectionName,
			@FormParam("schema") String schemaName,
			@FormParam("table") String table,
			@FormParam("sql") String sql,
			@FormParam("columns") String columns,
			@FormParam("params") String params,
			@FormParam("paramDefs") @DefaultValue("{}") String paramDefs,
	        @FormParam(value = "start") @DefaultValue("0") Integer start,
	        @FormParam(value = "limit") @DefaultValue("50") Integer limit,
	        @FormParam(value = "withParams") @DefaultValue("0") String withParams,
	        @FormParam("testMode") @DefaultValue("0") Integer testMode
			) {
		JSONObject json = new JSONObject();
		try {
			if (connectionName == null || "".equals(connectionName)) {
				json.put("success", false);
				json.put("msg", "parameter connection cannot be empty");
				return json.toString();
			}
			
			if (StringUtils.isBlank(table) && StringUtils.isBlank(sql)) {
				json.put("success", false);
				json.put("msg", "parameter table or sql cannot be both empty");
				return json.toString();
			}
			
			if (start < 0) {
				json.put("success", false);
				json.put("msg", "start not support negative");
				return json.toString();
			}

			ConnectionServiceImpl connectionServiceImpl = new ConnectionServiceImpl();
			IDatabaseConnection connection = connectionServiceImpl.getConnectionByName(connectionName);
			
			MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
			DatabaseMeta databaseMeta = multitableDatasourceService.getDatabaseMeta(connection);
			
			// Columns apply only when no SQL was given. An entry with a detail expression becomes
			// that expression aliased to the quoted name, otherwise just the quoted name. Example:
			// [{name: a}, {name: t, detail: x+1}] yields select a, expr as t from the quoted
			// table, with quotes chosen by the database. A parse failure leaves sql blank, so the
			// select * fallback below takes over.
			if (StringUtils.isNotBlank(columns) && StringUtils.isBlank(sql)) {
				try {
					JSONArray cols = new JSONArray(columns);
					int size = cols.length();
					StringBuilder sb = new StringBuilder("select");
					for(int i=0;i<size;i++) {
						JSONObject col = cols.optJSONObject(i);
						String name = col.optString("name");
						String detail = col.optString("detail");
						
						if(StringUtils.isEmpty(detail)) {
							sb.append(" ").append(databaseMeta.quoteField(name));
						}else {
							sb.append(" ").append(ParserUtil.simpleColumns(detail, databaseMeta.getStartQuote(), databaseMeta.getEndQuote())).append(" as ").append(databaseMeta.quoteField(name));
						}
						
						if (i < size-1) {
							sb.append(",");
						}
					}
					sb.append(" from ").append(databaseMeta.getQuotedSchemaTableCombination(schemaName, table));
					sql = sb.toString();
				}catch(Exception e) {}
			}
			
			json.put("startQuote", databaseMeta.getStartQuote());
			json.put("endQuote", databaseMeta.getEndQuote());
			
			if (StringUtils.isBlank(sql)) {
				sql = "select * from " + databaseMeta.getQuotedSchemaTableCombination(schemaName, table);
			}
			
			// The table, columns and sql paths all reach this point, so each of them is run
			// through the auth processing.
			sql = SecurityDynamicSchemaProcessor.effectAuthSql(connectionName, sql, schemaName, multitableDatasourceService, connectionServiceImpl);
			// The test modes replace json with the service result, so the quote keys put above are
			// dropped. Only limit is passed to them, not start.
			if(testMode == 1) {
				
				json = multitableDatasourceService.getSqlResult1(sql, connection, limit, null, true);
				
			}else if(testMode == 2) {
				
				json = multitableDatasourceService.getSqlResult2(sql, connection, limit, null);
				
			}else if(testMode == 3) {
				
				json = multitableDatasourceService.getSqlResult3(sql, connection, limit, null);
				
			}else {
				JSONArray paramsJa = null;
				
				if(!StringUtils.isEmpty(params)) {
					try {
						paramsJa = new JSONArray(params);
					}catch(Exception e) {
						json.put("success", false);
						json.put("msg", "parameter params not json");
						return json.toString();
					}
				}
				
				List<Parameter> parameterDefs = JacksonUtil.readValue(paramDefs, List.class);
				
				// With withParams set to 1, parameter names found in the SQL are resolved to
				// stored definitions, and any definition whose name is not already in params is
				// appended with its default value and datatype. Example: the SQL uses p1 and p2
				// and params supplies p1, so p2 is added with its stored default. The definitions
				// are also returned under parameters.
				if("1".equals(withParams)) {
					Set<String> parameterNames = ParserUtil.getUniqueParametersNormalAndPrepare(sql);
					
					if(parameterNames != null && parameterNames.size() > 0) {
						JSONArray parameters = parameterResource.innerQuery(parameterNames, null).optJSONArray("data");
						if(parameters != null) {
							if(paramsJa == null) {
								paramsJa = new JSONArray();
							}
							
							int sizeIn = paramsJa.length();
							Set<String> inParams = new HashSet<>();
							for(int i=0;i<sizeIn;i++) {
								inParams.add(paramsJa.optJSONObject(i).optString("name"));
							}
							
							json.put("parameters", parameters);
							int size = parameters.length();
							for(int i=0;i<size;i++) {
								JSONObject piece = parameters.optJSONObject(i);
								String name = piece.optString("name");
								if(!inParams.contains(name)) {
									JSONObject inDefault = new JSONObject();
									inDefault.put("name", name);
									inDefault.put("value", piece.optString("default"));
									inDefault.put("datatype",piece.optString("datatype"));
									paramsJa.put(inDefault);
								}
							}
						}
					}
				}
				
				// Only meta and data are copied from the service result onto the response.
				JSONObject sqlResult = multitableDatasourceService.getSqlResultOptimize(sql,paramsJa, parameterDefs, connection, start, limit);
				json.put("meta", sqlResult.optJSONArray("meta"));
				json.put("data", sqlResult.optJSONArray("data"));
			}

			json.put("success", true);
			json.put("msg", "success");
		} catch (Exception e) {
			e.printStackTrace();
			json.put("success", false);
			json.put("msg",  e.getMessage());
		} finally {
			return json.toString();
		}
	}
	
	/**
	 * Delegates to preview with the same arguments after a Jackson read of paramDefs. preview
	 * catches its own errors, so this catch reports only a paramDefs that fails to parse, with a
	 * fixed message.
	 */
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/metadata/previewcolumn")
	public String previewColumn (
			@FormParam("connection") String connectionName,
			@FormParam("schema") String schemaName,
			@FormParam("table") String table,
			@FormParam("sql") String sql,
			@FormParam("columns") String columns,
			@FormParam("params") String params,
			@FormParam("paramDefs") @DefaultValue("{}") String paramDefs,
	        @FormParam(value = "start") @DefaultValue("0") Integer start,
	        @FormParam(value = "limit") @DefaultValue("50") Integer limit,
	        @FormParam(value = "withParams") @DefaultValue("0") String withParams,
	        @FormParam("testMode") @DefaultValue("0") Integer testMode
			) {
		JSONObject json = new JSONObject();
		try {
			// parse only to validate the paramDefs format
			List<Parameter> parameterDefs = JacksonUtil.readValue(paramDefs, List.class);
			// paramDefs is forwarded as the raw string, so preview parses it a second time.
			return preview(connectionName, schemaName, table, sql, columns, params, paramDefs, start, limit, withParams, testMode);
		} catch (Exception e) {
			try {
				json.put("success", false);
				json.put("msg", "paramDefs format invalid");
			}catch(Exception ee) {
				
			}
			return json.toString();
		}
	}
	
	/**
	 * Returns the distinct values of one or more fields from a table or from wrapped SQL,
	 * optionally with display captions. field may be a JSON array of names or a single name. Only
	 * the SQL path goes through effectAuthSql; the table path selects directly from the quoted
	 * table.
	 */
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/metadata/members")
	public String members (
			@FormParam("connection") String connectionName,
			@FormParam("schema") String schemaName,
			@FormParam("table") String table,
			@FormParam("sql") String sql,
			@FormParam("field") String field,
			@FormParam(value = "includeCaption") @DefaultValue("false") Boolean includeCaption,
	        @FormParam(value = "start") @DefaultValue("0") Integer start,
	        @FormParam(value = "limit") @DefaultValue("100") Integer limit
			) {
		JSONObject json = new JSONObject();
		try {
			if (connectionName == null || "".equals(connectionName)) {
				json.put("success", false);
				json.put("msg", "parameter connection cannot be empty");
				return json.toString();
			}
			
			if (StringUtils.isBlank(table) && StringUtils.isBlank(sql)) {
				json.put("success", false);
				json.put("msg", "parameter table or sql cannot be both empty");
				return json.toString();
			}
			
			if (StringUtils.isBlank(field)) {
				json.put("success", false);
				json.put("msg", "field cannot be empty");
				return json.toString();
			}
			
			ConnectionServiceImpl connectionServiceImpl = new ConnectionServiceImpl();
			IDatabaseConnection connection = connectionServiceImpl.getConnectionByName(connectionName);
			
			MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
			DatabaseMeta databaseMeta = multitableDatasourceService.getDatabaseMeta(connection);
			
			JSONArray fields = singleToList(field);
			
			StringBuilder fsql = new StringBuilder();
			Map<String, Map<String, String>> memberMaps = new HashMap<>();
			
			int fieldSize = fields.length();
			for(int i=0;i<fieldSize;i++) {
				if(i > 0) {
					fsql.append(",");
				}
				String f = fields.optString(i);
				fsql.append(databaseMeta.quoteField(f));
				// Member caption maps are fetched for each field before the query, by connection,
				// schema, table and field.
				if(includeCaption) {
					Map<String, String> memberMap = dictMapResource.fetchMap(null, null, "3",connectionName, schemaName, table, f);
					memberMaps.put(f, memberMap);
				}
			}
			
			if(StringUtils.isBlank(sql)) {
				sql = "select distinct " + fsql.toString() + " from " 
						+ databaseMeta.getQuotedSchemaTableCombination(schemaName, table);
			}else {
				sql = SecurityDynamicSchemaProcessor.effectAuthSql(connectionName, sql, schemaName, multitableDatasourceService, connectionServiceImpl);
				// User SQL becomes a subquery aliased TMP so that distinct applies to just the
				// chosen fields. Example: fields [a, b] and sql S give select distinct a, b from
				// (S') as TMP, where S' is S after auth processing and quoting follows the
				// database.
				sql = "select distinct " + fsql.toString() + " from (" + sql + ") as TMP";
			}
			
			// json is replaced by the service result, whose data rows are read below as objects
			// keyed by field name.
			json = multitableDatasourceService.getSqlResultOptimize(sql, connection, start, limit);
			
			// For each row and field, a caption found for the cell's string value is added under
			// _SYS_CAP_ plus the field name; example: region N with a map of N to North adds
			// _SYS_CAP_region set to North. Cells without a caption are left as they are.
			if(includeCaption && memberMaps.size() > 0) {
				JSONArray data = json.optJSONArray("data");
				if(data != null) {
					int rowSize = data.length();
					for(int i=0;i<rowSize;i++) {
						JSONObject row = data.optJSONObject(i);
						for(int j=0;j<fieldSize;j++) {
							String f = fields.optString(j);
							String value = row.optString(f);
							if(value != null) {
								Map<String, String> memberMap = memberMaps.get(f);
								if(memberMap != null) {
									String caption = memberMap.get(value);
									if(caption != null)
										row.put("_SYS_CAP_" + f, caption);
								}
							}
						}	
					}
				}
			}

			json.put("success", true);
			json.put("msg", "success");
		} catch (Exception e) {
			e.printStackTrace();
			json.put("success", false);
			json.put("msg",  e.getMessage());
		} finally {
			return json.toString();
		}
	}
	
	/**
	 * Treats the input as a JSON array when it parses as one and otherwise wraps the whole string
	 * as a single element; example: a gives [a], and ["a","b"] gives two names.
	 */
	private static JSONArray singleToList(String jsonOrSingle) {
		JSONArray result;
		try {
			result = new JSONArray(jsonOrSingle);
		}catch(Exception e) {
			result = new JSONArray();
			result.put(jsonOrSingle);
		}
		
		return result;
	}
}
