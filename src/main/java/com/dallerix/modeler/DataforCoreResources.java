/*
 * JAX-RS resource under /datafor-modeler/api/core that reports server and session details as JSON
 * text and forwards auth-version reads and bumps for a dbconn query parameter to
 * AuthConfigResource. Server name, base URL, full URL and solution root are read from the Pentaho
 * application context once, when the class is initialised. The load time is a static value set
 * from outside through setLoadTime and echoed by getSystemInfo. System properties and environment
 * variables are added only when the current Spring Security authentication's name equals "admin",
 * ignoring case. Each endpoint builds a fresh JSONObject and returns its string form.
 */
package com.dallerix.modeler;

import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.engine.core.system.PentahoRequestContextHolder;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.util.messages.LocaleHelper;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

@Path("/datafor-modeler/api/core")
public class DataforCoreResources {
	/**
	 * Read from the system settings, falling back to "anonymousUser" when the setting is absent.
	 */
	private static String ANONYMOUS_USER = PentahoSystem.getSystemSetting( "anonymous-authentication/anonymous-user", "anonymousUser" ); //$NON-NLS-1$
	  private static final Log log = LogFactory.getLog(DataforCoreResources.class);
	  /**
	   * These static finals are evaluated once at class initialisation, so later changes to the
	   * application context are not reflected here.
	   */
	  private static final String SERVER_NAME = PentahoSystem.getApplicationContext().getPentahoServerName();
	  private static final String BASE_URL = PentahoSystem.getApplicationContext().getBaseUrl();	
	  private static final String SERVER_NAME_FULL = PentahoSystem.getApplicationContext().getFullyQualifiedServerURL();
	  private static final String SOLUTION_ROOT_PATH=PentahoSystem.getApplicationContext().getSolutionRootPath();
	  /**
	   * Shared by every instance and request; it stays null until setLoadTime is called, and
	   * org.json's put with a null value drops the key, so "loadTime" is missing until then.
	   */
	  private static String LOAD_TIME=null;
	
	  /**
	   * 返回 json 格式的服务器信息：serverName、serverNameFull、baseUrl、contextPath、loadTime、username、locale
	   * @return
	   * @throws JSONException
	   */
	  @GET
	  @Produces({"application/json"})
	  @Path("/getSysteminfo")
		public String getSystemInfo() throws JSONException{
	  	 
		  JSONObject json = new JSONObject();
		  json.put("serverName", SERVER_NAME);
		  json.put("serverNameFull", SERVER_NAME_FULL);
		  json.put("baseUrl", BASE_URL);
		  // The context path is read from the current request context on each call rather than
		  // cached.
		  json.put("contextPath", PentahoRequestContextHolder.getRequestContext().getContextPath());
		  json.put("loadTime", LOAD_TIME);
		  
		  // 用户名
		  Authentication existingAuth = SecurityContextHolder.getContext().getAuthentication();
		  // "username" is present only when a Spring Security authentication exists for this
		  // thread.
		  if(existingAuth != null ){
			  json.put("username", existingAuth.getName());
		  }
		  IPentahoSession pentahoSession=PentahoSessionHolder.getSession();
		  // A locale_override session attribute wins; when it is null or empty, the language code
		  // of LocaleHelper's locale is used instead, e.g. "en".
		  String locale=(String) pentahoSession.getAttribute("locale_override");
		  if(locale==null || locale.isEmpty()){
			  locale=LocaleHelper.getLocale().getLanguage();
		  }
		  json.put("locale", locale);	  
		  
		  
		return json.toString();
		
	}
	  @GET
	  @Produces({"application/json"})
	  @Path("/auth/updateVersion")
	  public String updateVersion(@QueryParam("dbconn") String dbconn) throws JSONException{
		  JSONObject result=new JSONObject();
		  // A null dbconn is refused with success false, but an empty string is passed on; the
		  // success path sets no "success" key.
		  if(dbconn==null){
			  result.put("success",false);
			  result.put("msg", "dbconn cannot be null");
			  return result.toString();
		  }
		  String versionNew = AuthConfigResource.updateAuthVersion(dbconn);

		  result.put("version", versionNew);
		  result.put("dbconn",dbconn);

		  return result.toString();
	  }
	  @GET
	  @Produces({"application/json"})
	  @Path("/auth/fetchVersion")
	  public String fetchVersion(@QueryParam("dbconn") String dbconn) throws JSONException{
		  JSONObject result=new JSONObject();
		  if(dbconn==null){
			  result.put("success",false);
			  result.put("msg", "dbconn cannot be null");
			  return result.toString();
		  }
		  String version = AuthConfigResource.fetchAuthVersion(dbconn);
		  // When no version is found, the key is left out rather than written as null.
		  if(version!=null){
			  result.put("version", version);
		  }
		  result.put("dbconn",dbconn);

		  return result.toString();
	  }
	  @GET
	  @Produces({"application/json"})
	  @Path("/server/getSysprops")
		public String getSysprops() throws JSONException{
		  JSONObject result=new JSONObject();
		  Authentication existingAuth = SecurityContextHolder.getContext().getAuthentication();
		  // 仅 admin 可查看系统属性
		  if(existingAuth!=null && "admin".equalsIgnoreCase(existingAuth.getName())){
			  Properties props = System.getProperties(); //获得系统属性集  
			  Set<String> keys = props.stringPropertyNames();
			  for(String key : keys){
				  result.put(key, props.getProperty(key));
			  }
		  }
		  result.put("Charset.defaultCharset", Charset.defaultCharset().name());
			// A failed host lookup is printed, and the two host keys are left out; the rest of the
			// response is still returned.
			try {
				InetAddress ip=InetAddress.getLocalHost();
				result.put("hostname", ip.getHostName());
				result.put("hostaddress", ip.getHostAddress());
			} catch (Exception ignore) {
				ignore.printStackTrace();
			} 			
		return result.toString();
	}
	  @GET
	  @Produces({"application/json"})
	  @Path("/server/getSysenv")
		public String getSysenv() throws JSONException{
		  JSONObject result=new JSONObject();
		  Authentication existingAuth = SecurityContextHolder.getContext().getAuthentication();
		  // Non-admin or unauthenticated callers receive an empty object "{}".
		  if(existingAuth==null || !"admin".equalsIgnoreCase(existingAuth.getName())){
			 
			  return result.toString();
		  }
		  
		Map<String,String> env = System.getenv();  
        for(String key : env.keySet()){
        	result.put(key, env.get(key));
        }
        

		return result.toString();
	}
	/**
	 * Static accessors for the load time shared by getSystemInfo.
	 */
	public static String getLoadTime() {
		return LOAD_TIME;
	}
	public static void setLoadTime(String loadTime) {
		DataforCoreResources.LOAD_TIME = loadTime;
	}
	
}
