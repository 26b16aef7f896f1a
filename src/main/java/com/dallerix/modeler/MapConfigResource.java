/*
 * Serves two map-configuration HTML pages and five JSON endpoints under /gis. Each page is built
 * from a template in the plugin directory, with the context path and load time filled in. Each gis
 * endpoint first checks the engine query parameter, then passes the raw request body to one shared
 * MapConfigService and returns the result as text. MapConfig holds one entry and converts it to
 * and from a JSON array laid out as name, longitude, latitude.
 */
package com.dallerix.modeler;

import com.dallerix.modeler.map.MapConfigService;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.pentaho.platform.engine.core.system.PentahoRequestContextHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;

@Path("/datafor-modeler/api/map")
public class MapConfigResource {

	protected static final Log logger = LogFactory.getLog(MapConfigResource.class);

	/**
	 * Resolved once, when the class loads, from the platform's solution path; the page methods
	 * append the template path to it.
	 */
	private static final String PLUGIN_DIR = PentahoSystem.getApplicationContext().getSolutionPath(
			"system/datafor-modeler/");
	/**
	 * All the gis endpoints share this one instance from instance().
	 */
	private MapConfigService mapConfigService = MapConfigService.instance();
	
	@GET
	@Produces(MediaType.TEXT_HTML)
	@Path("/index")
	public String pageIndex(@Context HttpServletRequest req, @Context HttpServletResponse res) {
		// The context path replaces __WEBAPP_NAME__ in the template, so the page refers to the app
		// under whatever name it is deployed.
		String webName = PentahoRequestContextHolder.getRequestContext().getContextPath();
		String html = null;
		String path = PLUGIN_DIR + "/resources/ui/map_index.html";
		File file = new File(path);
		// A missing template gives a null result rather than an error body.
		if (!file.exists()) {
			return html;
		}
		try {
			html = FileUtils.readFileToString(file, "utf-8");
			html = html.replace("__WEBAPP_NAME__", webName);
			html = html.replace("__LOAD_VARIABLE__", DataforCoreResources.getLoadTime());
		} catch (Exception e) {
			// A read or replace failure also yields null, the same as a missing file, and nothing
			// is logged.
			html = null;
		}
		return html;
	}

	@GET
	@Produces(MediaType.TEXT_HTML)
	@Path("/edit")
	public String pageUpdate(@Context HttpServletRequest req, @Context HttpServletResponse res) {
		String webName = PentahoRequestContextHolder.getRequestContext().getContextPath();
		String html = null;
		String path = PLUGIN_DIR + "/resources/ui/map_edit.html";
		File file = new File(path);
		if (!file.exists()) {
			return html;
		}
		try {
			html = FileUtils.readFileToString(file, "utf-8");
			html = html.replace("__WEBAPP_NAME__", webName);
			html = html.replace("__LOAD_VARIABLE__", DataforCoreResources.getLoadTime());
		} catch (Exception e) {
			html = null;
		}
		return html;
	}
	
	public static class MapConfig {
		private String name;
		private String longitude;
		private String latitude;
		
		public MapConfig() {
		}
		
		/**
		 * The array is read as [name, longitude, latitude], and the coordinates are taken only
		 * when it has three or more elements. For example, ["Paris","2.35"] sets the name and
		 * leaves both coordinates null.
		 */
		public MapConfig(JSONArray json) {
			this.name = json.optString(0);
			if(json.length() > 2) {
				this.longitude = json.optString(1);
				this.latitude = json.optString(2);
			}
		}
		
		/**
		 * Only the first elements are compared as strings, so two entries with the same name but
		 * different coordinates still match.
		 */
		public static boolean match(JSONArray j1, JSONArray j2) {
			return j1.optString(0).equals(j2.optString(0));
		}
		
		/**
		 * Writes the fields in the same order the array constructor reads them, so the result can
		 * be read back.
		 */
		public JSONArray toJSONArray() {
			JSONArray json = new JSONArray();
			json.put(this.name);
			json.put(this.longitude);
			json.put(this.latitude);
			return json;
		}

		/**
		 * The name must be non-null, as when built from an array; the no-argument constructor
		 * leaves it null until setName is called.
		 */
		public boolean match(JSONArray json) {
			return getName().equals(json.optString(0));
		}
		
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getLongitude() {
			return longitude;
		}

		public void setLongitude(String longitude) {
			this.longitude = longitude;
		}

		public String getLatitude() {
			return latitude;
		}

		public void setLatitude(String latitude) {
			this.latitude = latitude;
		}
	}
	
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/gis/updateBatch")
	public String update(@QueryParam("engine") String engine, String json) {
		// A null or empty engine stops here with success false and code 400 in the body, and the
		// service is not called.
		if(StringUtils.isEmpty(engine)) {
			JSONObject result = new JSONObject();
			try {
				result.put("success", false);
				result.put("code", 400);
				result.put("msg", "engine can not be null");
			} catch (Exception e) {
			}
			return result.toString();
		}
		// The body is handed over unparsed, and the service's result is turned into text with
		// toString.
		return mapConfigService.innerUpdateBatch(engine, json).toString();
	}
	
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/gis/deleteBatch")
	public String deleteBatch(@QueryParam("engine") String engine, String json) {
		if(StringUtils.isEmpty(engine)) {
			JSONObject result = new JSONObject();
			try {
				result.put("success", false);
				result.put("code", 400);
				result.put("msg", "engine can not be null");
			} catch (Exception e) {
			}
			return result.toString();
		}
		return mapConfigService.innerDeleteBatch(engine, json).toString();
	}
	
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/gis/queryBatch")
	public String queryBatch(@QueryParam("engine") String engine, String json) {
		if(StringUtils.isEmpty(engine)) {
			JSONObject result = new JSONObject();
			try {
				result.put("success", false);
				result.put("code", 400);
				result.put("msg", "engine can not be null");
			} catch (Exception e) {
			}
			return result.toString();
		}
		return mapConfigService.innerQueryBatch(engine, json).toString();
	}
	
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/gis/empty")
	public String delete(@QueryParam("engine") String engine) {
		if(StringUtils.isEmpty(engine)) {
			JSONObject result = new JSONObject();
			try {
				result.put("success", false);
				result.put("code", 400);
				result.put("msg", "engine can not be null");
			} catch (Exception e) {
			}
			return result.toString();
		}
		// Takes only the engine and no body; the whole operation is chosen by the engine.
		return mapConfigService.innerEmpty(engine).toString();
	}
	
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/gis/search")
	public String search(@QueryParam("engine") String engine, String key) {
		if(StringUtils.isEmpty(engine)) {
			JSONObject result = new JSONObject();
			try {
				result.put("success", false);
				result.put("code", 400);
				result.put("msg", "engine can not be null");
			} catch (Exception e) {
			}
			return result.toString();
		}
		// The search key is the raw request body, passed as it is.
		return mapConfigService.innerSearch(engine, key).toString();
	}
	
}
