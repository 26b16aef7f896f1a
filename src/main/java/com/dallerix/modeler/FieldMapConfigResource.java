/*
 * Stores and reads rows of a configuration table, each pairing a connection name, schema and table
 * name with a column list, and serves two HTML pages for editing them. The page endpoints read a
 * template from the plugin UI folder and fill in its placeholders. Single and batch updates both
 * go through innerUpdate, which inserts a row with a generated id when no id is given and
 * otherwise updates the row with that id. Delete and query build a WHERE clause from whichever
 * filters are non-empty, fetching the configuration connection afresh on each call. Failures are
 * caught and returned as JSON with success false and the exception message, not thrown.
 */
package com.dallerix.modeler;

import com.dallerix.modeler.auth.beans.AuthConfig;
import com.dallerix.modeler.datasource.utils.SqlUtil;
import com.dallerix.modeler.datasource.wizard.service.impl.ConnectionServiceImpl;
import com.dallerix.modeler.datasource.wizard.service.impl.MultitableDatasourceService;

import java.io.File;
import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pentaho.database.model.IDatabaseConnection;
import org.pentaho.di.core.RowMetaAndData;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.row.ValueMeta;
import org.pentaho.platform.engine.core.system.PentahoRequestContextHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

@Path("/datafor-modeler/api/auth/fieldmap")
public class FieldMapConfigResource{
	  protected static final Log logger = LogFactory.getLog(FieldMapConfigResource.class);
	  /**
	   * Resolved once when the class is loaded, so the platform application context must already
	   * exist by then; the page paths below append another slash-prefixed segment to it.
	   */
	  private static final String PLUGIN_DIR=PentahoSystem.getApplicationContext().getSolutionPath("system/datafor-modeler/");
	  
	  private static final String TABLE_NAME="table_config";
	  /**
	   * The order here is both the SELECT column list in innerQuery and the key lookup for its
	   * results, so position j of a result row is read as COLUMNS[j]; reordering is safe only
	   * because both uses share this array.
	   */
	  private static final String[] COLUMNS=new String[]{"id","dbconn","schema","tbname","cols","add_time","add_by","update_time","update_by"};
	  
	  @GET
	  @Produces({"text/html"})
	  @Path("/index")
	  public String pageIndex(@Context HttpServletRequest req, @Context HttpServletResponse res){
	    String webName = PentahoRequestContextHolder.getRequestContext().getContextPath();
	    String html = null;
	    String path = PLUGIN_DIR + "/resources/ui/fieldmap_index.html";
	    File file = new File(path);
	    if (!file.exists()) {
	      return html;
	    }
	    try	{
	      html = FileUtils.readFileToString(file, "utf-8");
	      html = html.replace("__WEBAPP_NAME__",webName);
	      html = html.replace("__LOAD_VARIABLE__",DataforCoreResources.getLoadTime());
	    }catch (Exception e) {
	      logger.error(e.getMessage(), e);
	      html = null;
	    }
	    return html;
	  }
	  
	  @GET
	  @Produces({"text/html"})
	  @Path("/edit")
	  public String pageUpdate(@Context HttpServletRequest req, @Context HttpServletResponse res){
	    String webName = PentahoRequestContextHolder.getRequestContext().getContextPath();
	    String html = null;
	    String path = PLUGIN_DIR + "/resources/ui/fieldmap_edit.html";
	    File file = new File(path);
	    if (!file.exists()) {
	      return html;
	    }
	    try	{
	      html = FileUtils.readFileToString(file, "utf-8");
	      html = html.replace("__WEBAPP_NAME__",webName);
	      html = html.replace("__LOAD_VARIABLE__",DataforCoreResources.getLoadTime());
	    }catch (Exception e){
	      logger.error(e.getMessage(), e);
	      html = null;
	    }
	    return html;
	  }
	  
	  /**
	   * 更新/新建 批量的DBConn 和 table
	 * @throws JSONException 
	   */
	  @POST
	  @Consumes({"application/json"})  
	  @Produces({"application/json"})
	  @Path("/updateBatch")
	  public String updateBatch(List<AuthConfig> list) throws JSONException  
	  {
		  JSONArray result=new JSONArray();
		  // A null body is treated as an empty list and yields "[]".
		  int size=list==null?0:list.size();
		  // Results keep the input order, one JSON object per entry; innerUpdate catches its own
		  // exceptions, so one failing entry does not stop the rest.
		  for(int i=0;i<size;i++)
		  {
			  AuthConfig auth=list.get(i);
			  JSONObject json=innerUpdate(auth.getId(), auth.getDbconn(), auth.getSchema(), auth.getTbname(), auth.getCols());
			  result.put(json);
		  }
		  return result.toString();
	  }
	  
	  /**
	   * 更新/新建 DBConn 和 table
	 * @throws JSONException 
	   */
	  @POST
	  @Produces({"application/json"})
	  @Path("/update")
	  public String update(@FormParam("id") String id,@FormParam("dbconn") String dbconn,
  		@FormParam("schema") String schema,@FormParam("tbname") String tbname, 
  		@FormParam("cols")String cols) throws JSONException  
	  {
		  // Form-encoded single-record variant; the response is innerUpdate's object serialized to
		  // a string.
		  return innerUpdate(id, dbconn, schema, tbname, cols).toString();  
	  }
	  
	  /**
	   * Chooses insert or update from the id, builds a row of named values and hands it to
	   * insertRow or updateRow on the configuration connection, then adds the id to whatever
	   * object that call returns.
	   */
	  public JSONObject innerUpdate(String id,  String dbconn, String schema,String tbname, String cols) throws JSONException{
		  JSONObject json=new JSONObject();
	      boolean isInsert = false;
	      try  {	
	    	  String condition=" where 1=1 ";
	    	  boolean hasCondition=false;
	    	  IDatabaseConnection connection=ConnectionServiceImpl.fetchConfigConnection();
	    	  MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService() ;
	    	  DatabaseMeta databaseMeta = multitableDatasourceService.getDatabaseMeta(connection);
	    	  // A non-empty id means update; null or empty means insert with a new id.
	    	  if(id!=null && !"".equals(id))
	    	  {
	    		  condition+=" and "+databaseMeta.quoteField("id")+"="+databaseMeta.quoteSQLString(id);
	    		  hasCondition=true;
	    	  }
	    	  else
	    	  {
	    		  isInsert=true;
	    	  }
	    	  
	    	  // One timestamp serves update_time and, on insert, add_time, so a new row gets equal
	    	  // values in both.
	    	  Timestamp curTime=new Timestamp(System.currentTimeMillis());
	    	  
	    	  // Value names match table column names, since the row is passed as is to insertRow
	    	  // or updateRow.
	    	  RowMetaAndData table=new RowMetaAndData();
	    	  
	    	  table.addValue(new ValueMeta("dbconn", ValueMeta.TYPE_STRING), dbconn);
	    	  table.addValue(new ValueMeta("schema", ValueMeta.TYPE_STRING), schema);
	    	  table.addValue(new ValueMeta("tbname", ValueMeta.TYPE_STRING), tbname);
	    	  table.addValue(new ValueMeta("cols", ValueMeta.TYPE_STRING), cols);
	    	  
	    	  table.addValue(new ValueMeta("update_time", ValueMeta.TYPE_STRING), curTime);
	    	 
	    		Authentication existingAuth = SecurityContextHolder.getContext().getAuthentication();
	    		String username=null;
	    		// update_by is set only when an authentication is present; on insert, add_by still
	    		// receives username, which stays null without one.
	    		if(existingAuth!=null)
	    		{
	    			username=existingAuth.getName();
	    			table.addValue(new ValueMeta("update_by", ValueMeta.TYPE_STRING), username);
	    		}
	    		
	    	  if(isInsert)
	    	  {
	    		// A random UUID with its four hyphens removed gives a 32-character hex id.
	    		id=UUID.randomUUID().toString().replaceAll("-", "");
	    		table.addValue(new ValueMeta("id", ValueMeta.TYPE_STRING), id);
	    	    table.addValue(new ValueMeta("add_by", ValueMeta.TYPE_STRING), username);
	    	    table.addValue(new ValueMeta("add_time", ValueMeta.TYPE_STRING), curTime);
	            json=multitableDatasourceService.insertRow(table, TABLE_NAME, connection);
	    	  }
	    	  else
	    	  {
	    		table.addValue(new ValueMeta("id", ValueMeta.TYPE_STRING), id);
	            // The id value is in the row and "id" names the key column that updateRow matches
	            // on.
	            json = multitableDatasourceService.updateRow(table, "id", TABLE_NAME, connection);
	    	  }
	    	
	    	  // Echoing the id lets the caller learn the generated id after an insert.
	    	  json.put("id",id);
	      }
	      catch (Exception e)
	      {
	    	  e.printStackTrace();
	    	  json.put("success",false);
	    	  json.put("msg",e.getMessage());
	    	  e.printStackTrace();
	      }
	      return json;
	  }
	  
	    /**
	      * 删除 DBConn 和 table
	     * @throws JSONException 
	      */
	  @POST
	  @Produces({"application/json"})
	  @Path("/delete")
	  public String delete(@FormParam("id") String id, @FormParam("dbconn") String dbconn,
			@FormParam("schema") String schema, @FormParam("tbname") String tbname) throws JSONException  
	  {
		  // Deletes rows matching every non-empty filter, ANDed together; for example dbconn
		  // "sales" and tbname "orders" give a statement ending in where 1=1 and the quoted dbconn
		  // equal to 'sales' and the quoted tbname equal to 'orders'.
		  JSONObject json=new JSONObject();
		  // Declared outside the try so the error message can include the statement built so far.
		  String sql="delete from ";
		  try  {	
			    
		    	  String condition=" where 1=1";
		    	  boolean hasCondition=false;
		    	  IDatabaseConnection connection=ConnectionServiceImpl.fetchConfigConnection();
		    	  MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService() ;
		    	  DatabaseMeta databaseMeta = multitableDatasourceService.getDatabaseMeta(connection);
		    	  // With no schema given, the table is addressed by its quoted name alone on the
		    	  // configuration connection.
		    	  sql+=databaseMeta.getQuotedSchemaTableCombination(null,TABLE_NAME);
		    	  
		    	  if(id!=null && !"".equals(id))
		    	  {
		    		  // Values go through quoteSQLString and column names through quoteField,
		    		  // following the dialect of the configuration database.
		    		  condition+=" and "+databaseMeta.quoteField("id")+"="+databaseMeta.quoteSQLString(id);
		    		  hasCondition=true;
		    	  }
		    	  if(dbconn!=null && !"".equals(dbconn))
		    	  {
		    		  condition+=" and "+databaseMeta.quoteField("dbconn")+"="+databaseMeta.quoteSQLString(dbconn);
		    		  hasCondition=true;
		    	  }
		    	  if(schema!=null && !"".equals(schema))
		    	  {
		    		  condition+=" and "+databaseMeta.quoteField("schema")+"="+databaseMeta.quoteSQLString(schema);
		    		  hasCondition=true;
		    	  }
		    	  if(tbname!=null && !"".equals(tbname))
		    	  {
		    		  condition+=" and "+databaseMeta.quoteField("tbname")+"="+databaseMeta.quoteSQLString(tbname);
		    		  hasCondition=true;
		    	  }
		    	
		    	  // With every filter empty nothing is executed, which keeps a request without
		    	  // filters from deleting the whole table.
		    	  if(hasCondition)
		    	  {
		    		  sql+=condition;
		              json=multitableDatasourceService.execSql(sql, connection);
		    	  }
		    	  else
		    	  {
		    		  json.put("success",false);
			    	  json.put("msg","one condition at least");
		    	  }
		    	
		      }
		      catch (Exception e)
		      {
		    	  e.printStackTrace();
		    	  json.put("success",false);
		    	  json.put("msg",sql+":"+e.getMessage());
		    	 
		      }
		  return json.toString();  
	  }
	  
	  
	  /**
	   * 查询 DBConn 和 table
	 * @throws JSONException 
	   */
	  @POST
	  @Produces({"application/json"})
	  @Path("/query")
	  public String query(@FormParam("id") String id,@FormParam("dbconn") String dbconn,
  				@FormParam("schema") String schema,@FormParam("tbname") String tbname) throws JSONException {
		  // Form-encoded wrapper around innerQuery, returning its object as a string.
		  return innerQuery(id,dbconn,schema,tbname).toString();
	   
	 }
	  
	  /**
	   * Every filter is optional; with none, the query returns every row of the table as an entry
	   * in data.
	   */
	  public JSONObject innerQuery(String id,String dbconn,
				String schema,String tbname) throws JSONException  {
		  JSONObject json=new JSONObject();
	      try  {	
	    	  String[] columns=FieldMapConfigResource.COLUMNS;
	    	 
	    	  // Starting with 1=1 lets each present filter be appended uniformly with " and ".
	    	  StringBuilder condition=new StringBuilder(" where 1=1 ");
	    	  
	    	  IDatabaseConnection connection=ConnectionServiceImpl.fetchConfigConnection();
	    	  MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService() ;
	    	  DatabaseMeta databaseMeta = multitableDatasourceService.getDatabaseMeta(connection);
	    	  
	    	  if(id!=null && !"".equals(id))
	    	  {
	    		  condition.append(" and "+databaseMeta.quoteField("id")+"="+databaseMeta.quoteSQLString(id));
	    	  }
	    	  if(dbconn!=null && !"".equals(dbconn))
	    	  {
	    		  condition.append(" and "+databaseMeta.quoteField("dbconn")+"="+databaseMeta.quoteSQLString(dbconn));
	    	  }
	    	  if(schema!=null && !"".equals(schema))
	    	  {
	    		  condition.append(" and "+databaseMeta.quoteField("schema")+"="+databaseMeta.quoteSQLString(schema));
	    	  }
	    	  if(tbname!=null && !"".equals(tbname))
	    	  {
	    		  condition.append(" and "+databaseMeta.quoteField("tbname")+"="+databaseMeta.quoteSQLString(tbname));
	    	  }
	    	  // Columns are selected in COLUMNS order through SqlUtil.concat, matching the
	    	  // index-based read below.
	    	  List<Object[]> rows=multitableDatasourceService.getSqlRows("select "+SqlUtil.concat(columns, databaseMeta) 
  			+" from "+databaseMeta.getQuotedSchemaTableCombination(null,TABLE_NAME)+condition.toString(), connection, 0);
	    	  
	    	  JSONArray data=new JSONArray();
	    	  int columnSize=columns.length;
	    	  for(Object[] row:rows)
	    	  {
	    		  JSONObject piece=new JSONObject();
	    		  for(int j=0;j<columnSize;j++){
	    			  // Null column values are left out, so a client sees a missing key rather
	    			  // than a null value.
	    			  if(row[j]!=null)
	    			  {
	    				  piece.put(columns[j],row[j]);
	    			  }
	    		  }
	    		  data.put(piece);
	    	  }
	    	  
	    	  // success and msg are set only after every row has been converted; a failure
	    	  // part-way returns no data at all.
	    	  json.put("success",true);
	    	  json.put("msg","");
	    	  json.put("data",data);
	      }
	      catch (Exception e)
	      {
	    	  e.printStackTrace();
	    	  json.put("success",false);
	    	  json.put("msg",e.getMessage());
	    	  e.printStackTrace();
	      }
	      return json;
	 }
	  
}
