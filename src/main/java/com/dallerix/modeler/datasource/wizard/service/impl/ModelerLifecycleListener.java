/*
 * Runs startup work for a plugin when the platform reports it is ready. ready() schedules a
 * one-shot timer task that runs as the system user three seconds later. That task sets Mondrian's
 * data source resolver class. Unless SessionUtils.isProduct() is true, the task also creates any
 * missing tables from per-database SQL scripts, creates the token folder and makes sure the
 * Authenticated role holds ALL on /etc/mondrian. Without waiting for that task, ready() reads a
 * plugin setting and, when it is true, starts the AgileMart lifecycle manager and registers it
 * with the backing repository lifecycle manager.
 */
package com.dallerix.modeler.datasource.wizard.service.impl;

import com.dallerix.modeler.DataforCoreResources;
import com.dallerix.modeler.TokenResource;
import com.dallerix.modeler.auth.FileService;
import com.dallerix.modeler.datasource.utils.SessionUtils;
import com.dallerix.modeler.datasource.wizard.service.ConnectionServiceException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import mondrian.olap.MondrianProperties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pentaho.database.model.IDatabaseConnection;
import org.pentaho.platform.api.engine.IPlatformReadyListener;
import org.pentaho.platform.api.engine.IPluginLifecycleListener;
import org.pentaho.platform.api.engine.IPluginResourceLoader;
import org.pentaho.platform.api.engine.PluginLifecycleException;
import org.pentaho.platform.api.repository2.unified.RepositoryFileAcl;
import org.pentaho.platform.api.repository2.unified.webservices.RepositoryFileAclAceDto;
import org.pentaho.platform.api.repository2.unified.webservices.RepositoryFileAclDto;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.engine.security.SecurityHelper;
import org.pentaho.platform.repository2.unified.lifecycle.DelegatingBackingRepositoryLifecycleManager;

public class ModelerLifecycleListener implements IPluginLifecycleListener, IPlatformReadyListener {

	/**
	 * Resolved once, when the class loads. Script paths are built as SQL_DIR + dialect folder +
	 * separator + table + ".sql", for example .../sql/mysql/dict_map.sql.
	 */
	public static final String SQL_DIR = PentahoSystem.getApplicationContext().getSolutionPath( "system/datafor-modeler/sql/" );
	private static final Log log = LogFactory.getLog( ModelerLifecycleListener.class );
	
	private static final String ENABLE_AGILEMART_DATASOURCE = "enable-agile-mart-datasource";
	
	@Override
	public void init() throws PluginLifecycleException {
	}

	@Override
	public void loaded() throws PluginLifecycleException {
		log.info("Datafor Modeler loaded");
		// Stores the load moment as milliseconds since the epoch, converted to a string.
		DataforCoreResources.setLoadTime(new Date().getTime() + "");
	}

	@Override
	public void ready() throws PluginLifecycleException {
		log.info("Datafor Modeler ready preparing");
		
		// Delay in milliseconds before the setup task runs.
		long delay = 3000;
		
		// A fresh Timer is created on each ready() call. The task cancels it once it finishes, so
		// the timer's thread ends after its single run.
		Timer timer = new Timer();
    	TimerTask timerTask = new TimerTask() {
    		@Override
    		public void run() {
    			try {
    				SecurityHelper.getInstance().runAsSystem(new Callable<Object>() {
    					
    					@Override
    					public Object call() throws Exception {
    						
    						// This is set before the product check, so it applies in every mode.
    						MondrianProperties.instance().DataSourceResolverClass.set("com.dallerix.modeler.mondrian.PentahoDataSourceResolver");
    						
    						if(!SessionUtils.isProduct()){
    							try{
        							IDatabaseConnection conn = ConnectionServiceImpl.fetchConfigConnection();
        							String typeName = conn.getDatabaseType().getShortName();
        							String sqlRoot;
        							// Maps the configured connection's short type name to a script
        							// folder. Any type not listed falls back to the postgresql
        							// scripts.
        							if ("POSTGRESQL".equals(typeName)){
        								sqlRoot = "postgresql";
        							} else if ("HYPERSONIC"	.equals(typeName)){
        								sqlRoot = "hsqldb";
        							} else if("ORACLE".equals(typeName)){
        								sqlRoot = "oracle";
        							} else if("MYSQL".equals(typeName)){
        								sqlRoot = "mysql";
        							} else if("MSSQLNative".equals(typeName) || "MSSQL".equals(typeName)){
        								sqlRoot = "sqlserver";
        							}else{
        								sqlRoot = "postgresql";
        							}
        							MultitableDatasourceService multitableDatasourceService = new MultitableDatasourceService();
        							List<String> tables = Arrays.asList(
        									"auth_config", "auth_group_row", "auth_config_row", "auth_granted_row", "table_config",
        									"dict_config", "dict_map", "parameter_config", "query_config", "driver_manager",
        									"dataset_file", "gis_config"
        							);
        							// Each table is checked and created on its own. A failure is
        							// logged and the loop moves on, and tables that already exist
        							// are skipped, so a restart does not run their scripts again.
        							for (String table : tables) {
        								try{
        									boolean isExist = multitableDatasourceService.checkTableExists(null, table, conn);
        									if (!isExist){
        										File file = new File(SQL_DIR + sqlRoot + File.separator + table + ".sql");
        										String sql = FileUtils.readFileToString(file,"utf-8");
        										multitableDatasourceService.execSqls(sql, conn);
        										log.info("create table " + table + " success");
        									}
        								}catch (Exception e) {
        									log.error("create table " + table + " failed", e);
        								}
        							}
        							
        						}catch (ConnectionServiceException e) {
        							log.error(e.getMessage(), e);
        						} catch (Exception e) {
        							e.printStackTrace();
        						}
    							FileService fileService = new FileService();
    			    			// Errors from creating the folder are ignored, for example when it
    			    			// already exists, so the ACL step below still runs.
    			    			try { fileService.createDir(TokenResource.parentFolderPath, true); }
    			    			catch (Exception e) { /*do nothing*/ }
    			    			
    			    			// Looks for a role entry named Authenticated. If its permissions
    			    			// are exactly [ALL], nothing is written. Any other permission set
    			    			// is replaced with [ALL]. If no such entry exists, a new one is
    			    			// appended. The ACL is saved only when needUpdate is still true.
    			    			RepositoryFileAclDto oldAcl = fileService.doGetFileAcl("/etc/mondrian");
    			    			List<RepositoryFileAclAceDto> aces = oldAcl.getAces();
    			    			boolean noAuthenticated = true;
    			    			boolean needUpdate = true;
    			    			// This single [ALL] list is shared by the replaced entry and the
    			    			// new entry.
    			    			List<Integer> perms = new ArrayList<Integer>(1);
    			    			perms.add(RepositoryFileAcl.ALL);
    			    			
    			    			for (RepositoryFileAclAceDto aclAceDto : aces) {
    			    				if ("Authenticated".equals(aclAceDto.getRecipient()) && 
    			    						RepositoryFileAcl.ROLE == aclAceDto.getRecipientType()) {
    			    					noAuthenticated = false;
    			    					if (aclAceDto.getPermissions() != null && aclAceDto.getPermissions().size() == 1
    			    				      && RepositoryFileAcl.ALL == aclAceDto.getPermissions().get(0)) {
    			    						needUpdate = false;
    			    					} else {
    			    						aclAceDto.setModifiable(true);
    			    						aclAceDto.setPermissions(perms);
    			    					}
    			    				}
    			    			}
    			    			if (noAuthenticated) {
    			    				RepositoryFileAclAceDto aclAceDto = new RepositoryFileAclAceDto();
    			    				aclAceDto.setPermissions(perms);
    			    				aclAceDto.setModifiable(true);
    			    				aclAceDto.setRecipient("Authenticated");
    			    				aclAceDto.setRecipientType(RepositoryFileAcl.ROLE);
    			    				aces.add(aclAceDto);
    			    			}
    			    			if (needUpdate) {
    			    				fileService.setFileAcls("/etc/mondrian", oldAcl);
    			    			}
                			}
            				return null;
						}
    				});
    			} catch (Exception e) {
    				// Any failure in the task is logged by message only, and the timer is still
    				// cancelled afterwards.
    				log.error(e.getMessage());
    			}
    			timer.cancel();
    		}
    	};
    	// schedule returns at once, so the steps below run while the delayed setup task is still
    	// pending.
    	timer.schedule(timerTask, delay);
    	
		boolean enableAgilemartDatasource = false;
		try{
			// If reading the setting throws anything, the flag stays false and the AgileMart
			// manager is not started.
			IPluginResourceLoader resLoader = PentahoSystem.get( IPluginResourceLoader.class, PentahoSessionHolder.getSession()  );
			enableAgilemartDatasource = Boolean.parseBoolean(resLoader.getPluginSetting(ModelerLifecycleListener.class, ModelerLifecycleListener.ENABLE_AGILEMART_DATASOURCE, "false"));
		}catch (Throwable e) {
			log.warn(e.getMessage(), e);
		}
		
		if (enableAgilemartDatasource){
			try{
				// Runs startup as the system user. If it fails, a warning is logged and the
				// manager is still registered below.
				SecurityHelper.getInstance().runAsSystem(new Callable<Object>() {
					
					@Override
					public Object call() throws Exception {
						AgileMartDatasourceLifecycleManager.getInstance().startup();
						return null;
					}
				});
			}catch (Exception e) {
				log.warn(e.getMessage(), e);
			}
			// Looked up by the bean name backingRepositoryLifecycleManager, so the registered
			// manager also takes part in later repository lifecycle events.
			DelegatingBackingRepositoryLifecycleManager manager = 
					PentahoSystem.get(DelegatingBackingRepositoryLifecycleManager.class, "backingRepositoryLifecycleManager", null);
			manager.addLifeCycleManager(AgileMartDatasourceLifecycleManager.getInstance());
		}
		
		log.info("Datafor Modeler is ready");
	}

	@Override
	public void unLoaded() throws PluginLifecycleException {
		log.info("Datafor Modeler unloaded");
	}

}
