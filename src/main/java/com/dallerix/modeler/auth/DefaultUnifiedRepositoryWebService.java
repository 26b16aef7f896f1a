/*
 * Extends the platform's repository web service with a check that refuses any path under /etc to
 * callers who lack the security administration permission, and with a tree lookup that turns the
 * repository's file tree into a transfer object. The check reads the authorization policy from the
 * platform on every call and holds no state of its own. The tree lookup uses the inherited repo
 * field.
 */
package com.dallerix.modeler.auth;

import org.pentaho.platform.api.engine.IAuthorizationPolicy;
import org.pentaho.platform.api.repository2.unified.RepositoryFileTree;
import org.pentaho.platform.api.repository2.unified.RepositoryRequest;
import org.pentaho.platform.api.repository2.unified.webservices.RepositoryFileTreeDto;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.repository2.unified.webservices.RepositoryFileTreeAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultUnifiedRepositoryWebService extends org.pentaho.platform.repository2.unified.webservices.DefaultUnifiedRepositoryWebService {
	private static Logger logger = LoggerFactory.getLogger(org.pentaho.platform.repository2.unified.webservices.DefaultUnifiedRepositoryWebService.class);

	/**
	 * The admin flag is tested first, so for an admin the path is never read. A prefix test blocks
	 * /etc, /etc/pentaho and any other path that starts with those four characters. A blocked call
	 * logs a warning and throws an unchecked exception.
	 */
	protected void validateEtcReadAccess(String path) {
		IAuthorizationPolicy policy = PentahoSystem.get(IAuthorizationPolicy.class);
		boolean isAdmin = policy.isAllowed("org.pentaho.security.administerSecurity");
		if (!isAdmin && path.startsWith("/etc")) {
			logger.warn("/etc be accessded by normal user");
			throw new RuntimeException("This user is not allowed to access the ETC folder in JCR.");
		}
	}

	/**
	 * Get a repository file tree based on the ({@link RepositoryRequest}) criteria.
	 *
	 * @param repositoryRequest encapsulates the parameters for repository file tree request
	 * @return the repository file tree
	 */
	public RepositoryFileTreeDto getTreeFromRequest(final RepositoryRequest repositoryRequest) {
			// The request's criteria, such as path and depth, are passed to the repository as they
			// are.
			RepositoryFileTree tree = repo.getTree(repositoryRequest);
			if (tree != null) {
				// The adapter is built from the same request, so the transfer object is built from
				// the same criteria that fetched the tree.
				return new RepositoryFileTreeAdapter(repositoryRequest).marshal(tree);
			} else {
				// A missing tree gives null rather than an empty transfer object, so callers must
				// check for null.
				return null;
			}
	}
}
