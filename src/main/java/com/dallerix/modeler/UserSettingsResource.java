/*
 * Serves per-user settings over REST, backed by the settings service from getUserSettingService.
 * Most settings are JSON arrays of objects keyed by a "fullPath" field: reads of "recent" and
 * "favorites" drop entries whose file no longer exists, writes can prepend new entries to the
 * stored array and drop older duplicates, and the batch delete removes stored entries matching
 * submitted ones. The single-setting read, write and delete endpoints report errors inside a JSON
 * body rather than through HTTP status, and writes to "display" also reinitialise session display
 * state through SessionUtils.
 */
package com.dallerix.modeler;

import com.dallerix.modeler.auth.FileService;
import com.dallerix.modeler.datasource.utils.SessionUtils;
import com.dallerix.modeler.metadata.service.DelegatingUserSettingsService;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang.StringUtils;
import org.codehaus.enunciate.Facet;
import org.json.JSONArray;
import org.json.JSONObject;
import org.pentaho.platform.api.usersettings.IUserSettingService;
import org.pentaho.platform.api.usersettings.pojo.IUserSetting;
import org.pentaho.platform.web.http.api.resources.Setting;
import org.pentaho.platform.web.http.api.resources.utils.EscapeUtils;

@Path( "/datafor-modeler/api/user-settings" )
public class UserSettingsResource {

    /**
     * @return A list of <code>Setting</code>
     */
    @GET
    @Path( "/list" )
    @Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
    @Facet( name = "Unsupported" )
    public ArrayList<Setting> getUserSettings() {

        try {
            IUserSettingService settingsService = getUserSettingService();
            List<IUserSetting> userSettings = settingsService.getUserSettings();
            ArrayList<Setting> settings = new ArrayList<Setting>();
            // Copies each stored setting into a name/value Setting in the service's order; any
            // failure is printed and the method returns null.
            for ( IUserSetting userSetting : userSettings ) {
                settings.add( new Setting( userSetting.getSettingName(), userSetting.getSettingValue() ) );
            }
            return settings;
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        return null;
    }
    
    @GET
    @Path( "{setting : .+}" )
    @Facet( name = "Unsupported" )
    @Produces( MediaType.APPLICATION_JSON )
    public String getUserSetting( @PathParam( "setting" ) String setting, @QueryParam("all") @DefaultValue("false") Boolean all ) {
    	try{
			IUserSettingService settingsService = getUserSettingService();
			// A missing setting and one with an empty value are both treated as absent below.
			IUserSetting userSetting = settingsService.getUserSetting( setting, null );
			String settingValue = null;
			settingValue = userSetting == null ? null : userSetting.getSettingValue();
			if (StringUtils.isNotEmpty(settingValue)) {
				// Pruning runs only when all is false; all=true returns the stored array as is.
				if(Boolean.FALSE.equals(all) && ("recent".equals(setting) || "favorites".equals(setting))) {
					//delete notexists file
					try {
						JSONArray list = new JSONArray(settingValue);
						int size = list.length();
						JSONArray listNew = new JSONArray();
						// Each entry's fullPath is checked against the repository, so an entry
						// with no fullPath is tested as the empty string.
						FileService fileService = new FileService();
						for(int i=0; i< size; i++) {
							JSONObject piece = list.optJSONObject(i);
							String pathId = piece.optString("fullPath");
							if(fileService.fileExists(pathId)) {
								listNew.put(piece);
							}
						}
						// If parsing or checking throws, the catch below keeps the unpruned stored
						// value.
						settingValue = listNew.toString();
					} catch (Exception e2) {}					
				}
				
				return settingValue;
			} else {
				// Absent settings get an empty default shaped for their type: an object for
				// "share", an array for everything else.
				if("share".equals(setting)) {
					return "{}";
				}
				
				return "[]";
			}
        } catch ( Exception e ) {
        	// Failures come back as a normal response body like {"msg":...,"success":false}, not
        	// as an error status.
        	JSONObject msg = new JSONObject();
			try {
				msg.put("msg", e.getMessage());
				msg.put("success", false);
			} catch (Exception e2) {
			}
        	return msg.toString();
		}
	}

    @POST
    @Path( "{setting : .+}" )
    @Facet( name = "Unsupported" )
    @Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
    public String setUserSetting( @PathParam( "setting" ) String setting, String settingValue, @QueryParam( "append" ) Boolean append, @QueryParam( "distinct" ) @DefaultValue("false") Boolean distinct ) {
    	JSONObject result = new JSONObject();
    	
        IUserSettingService settingsService = getUserSettingService();
        // Append applies only when a non-empty value is already stored; otherwise the body
        // replaces the setting.
        if ( Boolean.TRUE.equals( append ) ) {
            IUserSetting userSetting = settingsService.getUserSetting( setting, null );
            String old = null;
            old = ( userSetting == null ) ? null : userSetting.getSettingValue();
            if ( StringUtils.isNotEmpty( old ) ) {
                try {
                	JSONArray oldJa = new JSONArray(old);
                	JSONArray inJa = new JSONArray(settingValue);                	
					int size = inJa.length();
					int oldSize = oldJa.length();
					
					// With distinct, stored entries whose fullPath equals any incoming entry's are
					// dropped, e.g. stored [A,B] and incoming [B,C] leave stored [A].
					if(distinct && oldSize > 0) {//去掉重复
						JSONArray oldJaDistinct = new JSONArray();
						for(int i=0; i<oldSize; i++) {
							String pathId = oldJa.optJSONObject(i).optString("fullPath");
							boolean exist = false;
							for(int j=0; j<size; j++) {
								String pathIdNew = inJa.optJSONObject(j).optString("fullPath");
								if(pathId.equals(pathIdNew)) {
									exist = true;
									break;
								}
							}							
							
							if(!exist) {
								oldJaDistinct.put(oldJa.optJSONObject(i));
							}
						}
						oldJa = oldJaDistinct;
					}
                	
					oldSize = oldJa.length();
					for(int i=0; i<oldSize; i++) {
						// Stored entries are placed after the incoming ones, so incoming [B,C] and
						// stored [A] give [B,C,A]; without distinct a stored B would also remain,
						// giving [B,C,A,B].
						inJa.put(size + i, oldJa.opt(i));
					}					

					settingValue = inJa.toString();
                } catch ( Exception e ) {
                    // On a parse failure the raw request body is saved instead of the merge.
                    e.printStackTrace();
                }
            }           
        }
        
		// The value is escaped once here, just before saving, and that escaped form is also what
		// the response echoes back.
		settingValue = EscapeUtils.escapeJsonOrRaw( settingValue );
		try {
			settingsService.setUserSetting( setting, settingValue );
		} catch (Exception e) {
			try {
				result.put( "success", false );
				result.put("data", settingValue);
				result.put("msg", e.getMessage());
			} catch (Exception e2) {}			
		}        
        
        // Runs after the save attempt whether or not it failed.
        if("display".equals(setting)) {
        	//初始化session
        	SessionUtils.initDisplay();
        }
        
        // success is true only when the save above recorded no failure.
        if (!result.has("success")) {
            try {
			    result.put("success", true);
			    result.put("data", settingValue);
		    } catch (Exception e2) {}
        }
		
        return result.toString();
    }
    
    @POST
    @Path( "{setting : .+}/deleteBatch" )
    @Facet( name = "Unsupported" )
    @Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
    public String deleteBatchUserSetting( @PathParam( "setting" ) String setting, String settingValue, @QueryParam( "key" ) @DefaultValue("fullPath") String key) {
    	JSONObject result = new JSONObject();
    	
        IUserSettingService settingsService = getUserSettingService();        
        IUserSetting userSetting = settingsService.getUserSetting( setting, null );
        String old = null;
        old = ( userSetting == null ) ? null : userSetting.getSettingValue();
        // With nothing stored, no filtering happens and the submitted list itself is escaped and
        // saved as the setting.
        if ( StringUtils.isNotEmpty( old ) ) {
            try {
            	JSONArray oldJa = new JSONArray(old);
            	JSONArray inJa = new JSONArray(settingValue);                	
				int size = inJa.length();
				int oldSize = oldJa.length();
				
				// Keeps stored entries whose key value matches no submitted entry, e.g. key
				// fullPath, stored [a,b] and body [a] leave [b]; entries lacking the key read as
				// "" and so match each other.
				if(oldSize > 0) {//去掉重复
					JSONArray oldJaDistinct = new JSONArray();
					for(int i=0; i<oldSize; i++) {
						String pathId = oldJa.optJSONObject(i).optString(key);
						boolean exist = false;
						for(int j=0; j<size; j++) {
							String pathIdNew = inJa.optJSONObject(j).optString(key);
							if(pathId.equals(pathIdNew)) {
								exist = true;
								break;
							}
						}							
						
						if(!exist) {
							oldJaDistinct.put(oldJa.optJSONObject(i));
						}
					}
					oldJa = oldJaDistinct;
				}

				// A parse failure leaves settingValue as the request body, which is then saved in
				// place of the stored list.
				settingValue = oldJa.toString();
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
        
		settingValue = EscapeUtils.escapeJsonOrRaw( settingValue );
		try {
			settingsService.setUserSetting( setting, settingValue );
		} catch (Exception e) {
			try {
				result.put( "success", false );
				result.put("data", settingValue);
				result.put("msg", e.getMessage());
			} catch (Exception e2) {}			
		}        
        
        if("display".equals(setting)) {
        	//初始化session
        	SessionUtils.initDisplay();
        }
        
        if (!result.has("success")) {
            try {
			    result.put("success", true);
			    result.put("data", settingValue);
		    } catch (Exception e2) {}
        }
		
        return result.toString();
    }

    /**
     * Every endpoint gets the settings store through this one method, so a subclass can substitute
     * another store by overriding it.
     */
    IUserSettingService getUserSettingService() {
        return DelegatingUserSettingsService.getInstance();
    }
}
