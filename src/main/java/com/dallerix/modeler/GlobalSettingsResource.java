/*
 * Reads and writes platform-wide user settings through the IUserSettingService looked up for the
 * current session on each call. One endpoint lists every global setting as name and value pairs;
 * another returns one raw value by name, or "[]" when it is unset or empty. Writing is limited to
 * administrators and can optionally merge a JSON array in front of the stored one.
 */
package com.dallerix.modeler;

import com.dallerix.modeler.datasource.utils.SessionUtils;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;

import org.apache.commons.lang.StringUtils;
import org.codehaus.enunciate.Facet;
import org.json.JSONArray;
import org.json.JSONObject;
import org.pentaho.platform.api.usersettings.IUserSettingService;
import org.pentaho.platform.api.usersettings.pojo.IUserSetting;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.web.http.api.resources.Setting;
import org.pentaho.platform.web.http.api.resources.utils.EscapeUtils;

@Path("/datafor-modeler/api/global-settings")  
public class GlobalSettingsResource  
{
	  @GET  
	  @Path("/list")  
	  @Produces({ "application/json","application/xml" })  
	  @Facet(name = "Unsupported")
	  public ArrayList<Setting> getGlobalUserSettings(){
		  // Any failure is wrapped in WebApplicationException, which JAX-RS answers with a server
		  // error by default.
		  try{
		  	IUserSettingService settingsService = getUserSettingService();
		    List<IUserSetting> userSettings = settingsService.getGlobalUserSettings();
		    ArrayList<Setting> settings = new ArrayList<Setting>();
		    for (IUserSetting userSetting : userSettings){
		      settings.add(new Setting(userSetting.getSettingName(), userSetting.getSettingValue()));
		    }
		    return settings;
		  }
		  catch(Exception e)
		  {
			  e.printStackTrace();
			  throw new WebApplicationException(e);
		  }
	  }
	    
	 @GET  
	 @Path("{setting : .+}")  
	 @Facet(name = "Unsupported")  
     @Produces( { "application/json" }) 
	 public String getUserSetting( @PathParam ( "setting" ) String setting)  
	 {  
		  IUserSettingService settingsService = getUserSettingService();  
		  IUserSetting userSetting = settingsService.getGlobalUserSetting(setting, null);
		  String settingValue=userSetting==null?null:userSetting.getSettingValue();
		  if(StringUtils.isNotEmpty(settingValue)){
			  return settingValue;
		  }
		  // Returning "[]" for a missing or empty value lets clients always parse the result as a
		  // JSON array.
		  return "[]";
          
	 }  
      
	 @POST  
     @Path("{setting : .+}")  
     @Facet(name = "Unsupported")  
     @Produces({ "application/json","application/xml" })  
     public String setUserSetting( @PathParam ( "setting" ) String setting, String settingValue ,
    		 @QueryParam("prepend") Boolean prepend)   
     {   
		 JSONObject result=new JSONObject();
		 // Non-administrators get a JSON body carrying code 403; the HTTP status itself is not
		 // changed here.
		 if(SessionUtils.canAdminister()){
			  IUserSettingService settingsService = getUserSettingService();
			  // A null or false prepend stores the incoming value as is, replacing the old one.
			  if(Boolean.TRUE.equals(prepend)){
				  IUserSetting userSetting = settingsService.getGlobalUserSetting(setting, null);
				  String old=userSetting==null?null:userSetting.getSettingValue();
				  // With no stored value there is nothing to merge, and the incoming value is
				  // stored without being checked as JSON.
				  if(StringUtils.isNotEmpty(old)){
					  try
					  {
						  // Example: stored ["a","b"] and incoming ["c"] give ["c","a","b"]; old
						  // elements go after the new ones, and duplicates are kept.
						  JSONArray oldJa=new JSONArray(old);
						  JSONArray inJa=new JSONArray(settingValue);
						  int size=inJa.length();
						  int oldSize=oldJa.length();
						  for(int i=0;i<oldSize;i++)
						  {
							  inJa.put(size+i, oldJa.opt(i));
						  }
						  settingValue=inJa.toString();
					  }
					  catch(Exception e)
					  {
						  e.printStackTrace();
						  try {
							result.put("success",false);
							result.put("msg",e.getMessage());
						  } catch (Exception e1) {
						  }
						  return result.toString();
					  }
				  }
			  }
			  // Escaping happens after any merge, and the escaped value is what is stored and
			  // echoed back in data.
			  settingValue=EscapeUtils.escapeJsonOrRaw(settingValue);
		      try {
				  settingsService.setGlobalUserSetting(setting, settingValue);
			  } catch (Exception e) {
				  try {
					result.put("success",false);
					result.put("data",settingValue);
					result.put("msg",e.getMessage());
				  } catch (Exception e1) {
				  }
				  return result.toString();
			  }
		      try
		      {
		    	  result.put("success",true);
		    	  result.put("data",settingValue);
		      }
		      catch(Exception e)
		      {
		      }
		 }
	     else{
		      try
		      {
		    	  result.put("success",false);
		    	  result.put("code",403);
		    	  result.put("msg","Forbidden:no administrator permision");
		      }
		      catch(Exception e)
		      {
		      }
	     }
		 return result.toString();
     }
       
     IUserSettingService getUserSettingService()  
     {  
         // Looked up on every call with the current session, so the service instance is never
         // cached on this resource.
         return PentahoSystem.get(IUserSettingService.class, PentahoSessionHolder.getSession( ) );  
     }  

}
