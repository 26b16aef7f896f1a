/*
 * JAX-RS resource under /datafor-modeler/api/dictmap that keeps rows of the dict_map table in the
 * configuration database, each linking a dictionary to a dbconn, schema, table and field. update
 * inserts or updates a row, and delete removes one by id. query, data and fetchMap all go through
 * innerQuery, which filters on whichever arguments are non-empty. data and fetchMap then resolve
 * each row's dict through the DictResource field to attach its key-value map. Failures are caught
 * and reported as success false with the exception message instead of being thrown.
 */
package com.dallerix.modeler;

import com.dallerix.modeler.datasource.utils.SqlUtil;
import com.dallerix.modeler.datasource.wizard.service.impl.ConnectionServiceImpl;
import com.dallerix.modeler.datasource.wizard.service.impl.MultitableDatasourceService;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pentaho.database.model.IDatabaseConnection;
import org.pentaho.di.core.RowMetaAndData;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.row.ValueMeta;
import org.pentaho.di.core.row.ValueMetaInterface;

@Path("/datafor-modeler/api/dictmap")
public class DictMapResource {
	protected static final Log logger = LogFactory.getLog(DictMapResource.class);
	private static final String TABLE_NAME="dict_map";
	/**
	 * The same array supplies the select list and the JSON keys in innerQuery, so row[j] always
	 * lines up with COLUMNS[j].
	 */
	private static final String COLUMNS[]={"id","dict","type","dbconn","schema","table","field"};
	/**
	 * One DictResource per resource instance, used by data and fetchMap to turn a dict value into
	 * its map.
	 */
	private DictResource dictResource=new DictResource();
  @POST
  @Produces({"application/json"})
  @Path("/update")
  public String update(
		@FormParam("id") String id
		,@FormParam("dict") String dict
		,@FormParam("type") String type
		,@FormParam("dbconn")  String dbconn
		,@FormParam("schema") String schema
		,@FormParam("table") String tableName
		,@FormParam("field") String field
		) throws JSONException {
	  JSONObject json=new JSONObject();
	  boolean isInsert=false;
	    try {
	    	IDatabaseConnection connection=ConnectionServiceImpl.fetchConfigConnection();
	    	MultitableDatasourceService multitableDatasourceService=new MultitableDatasourceService();
	    	// A null or empty id means insert; any other id means update of that row.
	    	if(StringUtils.isEmpty(id)){
	    		isInsert=true;
	    	}
	    	RowMetaAndData table =new RowMetaAndData();
			
	    	// All six data fields are added whether or not the form supplied them.
	    	table.addValue(new ValueMeta("dict",ValueMetaInterface.TYPE_STRING),dict);
			table.addValue(new ValueMeta("type",ValueMetaInterface.TYPE_STRING),type);	
			table.addValue(new ValueMeta("dbconn",ValueMetaInterface.TYPE_STRING),dbconn);	
			table.addValue(new ValueMeta("schema",ValueMetaInterface.TYPE_STRING),schema);	
			table.addValue(new ValueMeta("table",ValueMetaInterface.TYPE_STRING),tableName);	
			table.addValue(new ValueMeta("field",ValueMetaInterface.TYPE_STRING),field);

	    	if(isInsert){
				// New ids are random UUIDs with the hyphens removed, giving 32 hex characters (36
				// minus 4).
				table.addValue(new ValueMeta("id",ValueMetaInterface.TYPE_STRING),UUID.randomUUID().toString().replaceAll("-", ""));
				json=multitableDatasourceService.insertRow(table,TABLE_NAME, connection);

	    	}else{
				table.addValue(new ValueMeta("id",ValueMetaInterface.TYPE_STRING),id);

	    		// The id is added last and named as the key column, so updateRow can match the row
	    		// by "id".
	    		json=multitableDatasourceService.updateRow(table, "id", TABLE_NAME, connection);
	    	}
					
		} catch (Exception e) {
			// The json replaced by insertRow or updateRow may already hold keys; success and msg
			// are overwritten on top of them.
			e.printStackTrace();
			json.put("success", false);
			json.put("msg", e.getMessage());
			e.printStackTrace();
		}
      return json.toString();
  }
  @POST
  @Produces({"application/json"})
  @Path("/delete")
  public String delete(
		@FormParam("id") String id
		) throws JSONException {
	  JSONObject json=new JSONObject();
	  // Declared outside the try so the error message can include the statement built so far.
	  String sql="delete from ";
	    try {
	    	// Starting with "1=1" lets each filter be appended uniformly with " and ".
	    	String condition=" where 1=1 ";
	    	boolean hasCondition=false;
	    	IDatabaseConnection connection=ConnectionServiceImpl.fetchConfigConnection();
	    	MultitableDatasourceService multitableDatasourceService=new MultitableDatasourceService();
	    	DatabaseMeta databaseMeta=multitableDatasourceService.getDatabaseMeta(connection);
	    	sql+=databaseMeta.getQuotedSchemaTableCombination(null, TABLE_NAME);
	    	// Without an id no statement runs and "one condition at least" is returned, so a call
	    	// with no id cannot clear the whole table.
	    	if(id!=null && !"".equals(id)){
				hasCondition=true;
				// The column name is quoted and the value is escaped by the connection's dialect
				// through DatabaseMeta.
				condition+=" and "+databaseMeta.quoteField("id")+"="+databaseMeta.quoteSQLString(id);
	    	}
	    	if(hasCondition){
	    		sql+=condition;
				json=multitableDatasourceService.execSql(sql, connection);

	    	}else{
	    		json.put("success",false);
	    		json.put("msg","one condition at least");
	    	}
					
		} catch (Exception e) {
			e.printStackTrace();
			json.put("success", false);

			json.put("msg", sql+":"+e.getMessage());
			
		}
      return json.toString();
  }
  @POST
  @Produces({"application/json"})
  @Path("/query")
  public String query(
		  @FormParam("id") String id
			,@FormParam("dict") String dict
			,@FormParam("type") String type
			,@FormParam("dbconn")  String dbconn
			,@FormParam("schema") String schema
			,@FormParam("table") String table
			,@FormParam("field") String field
		 ) throws JSONException {
	  
	  // Returns innerQuery's object unchanged, including its success and msg fields.
	  return innerQuery(id,dict,type,dbconn,schema,table,field).toString();
  }
  /**
   * 返回映射记录，每条记录附带对应字典的 map
   */
  @POST
  @Produces({"application/json"})
  @Path("/data")
  public String data(
		  @FormParam("id") String id
			,@FormParam("dict") String dict
			,@FormParam("type") String type
			,@FormParam("dbconn")  String dbconn
			,@FormParam("schema") String schema
			,@FormParam("table") String table
			,@FormParam("field") String field
		 ) throws JSONException {
	  JSONObject result=new JSONObject();
	  // Only innerQuery's data array is kept, and success is always true; if innerQuery failed,
	  // data is null and the "data" key is dropped.
	  JSONObject json=innerQuery(id,dict,type,dbconn,schema,table,field);
	  JSONArray data=json.optJSONArray("data");
	  int size=(data==null?0:data.length());
	  if(size>0){
		  for(int i=0;i<size;i++){
			  JSONObject piece=data.optJSONObject(i);
			  // Each row's dict is resolved separately; a null map leaves that row without a "map"
			  // key.
			  Map<String, String> map=dictResource.fetchDict(piece.optString("dict"));
			  if(map!=null){
				  piece.put("map", map);
			  }
		  }
	  }
	  result.put("success", true);
	  result.put("data", data);
	  
	return result.toString();
	  
  }
  /**
   * 返回第一条匹配记录所对应字典的 map，无匹配时返回 null
   */
  public Map<String, String> fetchMap(String id, String dict, String type,
		  String dbconn, String schema, String table, String field) throws JSONException{
	  // Only the first matching row's dictionary is used; null is returned when nothing matches or
	  // the query failed.
	  JSONObject json=innerQuery(id,dict,type,dbconn,schema,table,field);
	  JSONArray data=json.optJSONArray("data");
	  int size=(data==null?0:data.length());
	  Map<String, String> result=null;
	  if(size>0){
		  JSONObject piece=data.optJSONObject(0);
		  result=dictResource.fetchDict(piece.optString("dict"));
	  }
	return result;
	  
  }
  
  /**
   * Each non-empty argument adds one equality filter; with all of them empty, every dict_map row
   * is returned. For example, dict "d1" and type "t" give where 1=1 and dict='d1' and type='t',
   * with quoting supplied by the dialect.
   */
  public JSONObject innerQuery(
		  String id
			,String dict
			,String type
			,String dbconn
			,String schema
			,String table
			,String field
		 ) throws JSONException {
	  JSONObject json=new JSONObject();

	  try {
		  String[] columns=COLUMNS;
		  String condition=" where 1=1 ";
		  IDatabaseConnection connection=ConnectionServiceImpl.fetchConfigConnection();
		  MultitableDatasourceService  multitableDatasourceService=new MultitableDatasourceService();
		  DatabaseMeta databaseMeta=multitableDatasourceService.getDatabaseMeta(connection);
		  if(StringUtils.isNotEmpty(id)){
				condition+=" and "+databaseMeta.quoteField("id")+"="+databaseMeta.quoteSQLString(id);
			}
			if(StringUtils.isNotEmpty(dict)){
				condition+=" and "+databaseMeta.quoteField("dict")+"="+databaseMeta.quoteSQLString(dict);
			}
			if(StringUtils.isNotEmpty(type)){
				condition+=" and "+databaseMeta.quoteField("type")+"="+databaseMeta.quoteSQLString(type)+"";
			}
			if(StringUtils.isNotEmpty(dbconn)){
				condition+=" and "+databaseMeta.quoteField("dbconn")+"="+databaseMeta.quoteSQLString(dbconn)+"";
			}
			if(StringUtils.isNotEmpty(schema)){
				condition+=" and "+databaseMeta.quoteField("schema")+"="+databaseMeta.quoteSQLString(schema)+"";
			}
			if(StringUtils.isNotEmpty(table)){
				condition+=" and "+databaseMeta.quoteField("table")+"="+databaseMeta.quoteSQLString(table)+"";
			}
			if(StringUtils.isNotEmpty(field)){
				condition+=" and "+databaseMeta.quoteField("field")+"="+databaseMeta.quoteSQLString(field)+"";
			}

			
		
		List<Object[]> rows=multitableDatasourceService.getSqlRows("select "+SqlUtil.concat(columns, databaseMeta)+" from "+databaseMeta.getQuotedSchemaTableCombination(null, TABLE_NAME)+condition,connection,0);
		JSONArray data=new JSONArray();
		JSONObject piece;
		int columnSize=columns.length;
		for(Object[] row:rows){
			piece=new JSONObject();
			for(int j=0;j<columnSize;j++){
				// Null column values are skipped, so a missing key in a row means the column held
				// null.
				if(row[j]!=null)
				piece.put(columns[j], row[j]);
			}
			data.put(piece);
		}
		// On success msg is an empty string; on failure, data is never set.
		json.put("success", true);
		json.put("msg", "");
		json.put("data", data);
					
		} catch (Exception e) {
			e.printStackTrace();
			json.put("success", false);

			json.put("msg", e.getMessage());
			
			e.printStackTrace();
		}
      return json;
  }

}
