/*
 * A JAX-RS resource that answers GET .../stagingDatabase/databaseMetadata with the staging
 * database connection as XML or JSON. It delegates to an IStagingDatabase taken from the platform
 * or passed to the constructor.
 */
package com.dallerix.modeler.datasource.wizard.service.impl;

import com.dallerix.modeler.datasource.IStagingDatabase;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.pentaho.database.model.IDatabaseConnection;
import org.pentaho.platform.engine.core.system.PentahoSystem;

@Path("/datafor-modeler/api/stagingDatabase")
public class PlatformStagingDatabaseResource {

	IStagingDatabase stagingDatabase;

	public PlatformStagingDatabaseResource() {
		stagingDatabase = PentahoSystem.get( IStagingDatabase.class);
	}

	/**
	 * Lets a caller supply the staging database directly instead of looking it up through the
	 * platform.
	 */
	public PlatformStagingDatabaseResource( IStagingDatabase stagingDatabase ) {
		this.stagingDatabase = stagingDatabase;
	}

	@GET
	@Path("/databaseMetadata")
	@Produces( { "application/xml", "application/json" } )
	public IDatabaseConnection getDatabaseMetadata() {
		return stagingDatabase.getDatbaseMetadata();
	}
}
