/*
 * Exposes two admin REST endpoints over Pentaho's logical role bindings: a read that can narrow
 * each role's logical roles by name prefix, and a write that expands the module's own repository
 * roles into the Pentaho permissions they imply before saving. Both delegate storage and
 * permission checks to one UserRoleDaoService instance, and turn denial into HTTP 403. Because
 * writes store the expanded set, a read with a prefix filter is what hides the implied Pentaho
 * entries again.
 */
package com.dallerix.modeler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.codehaus.enunciate.jaxrs.ResponseCode;
import org.codehaus.enunciate.jaxrs.StatusCodes;
import org.pentaho.platform.web.http.api.resources.LogicalRoleAssignment;
import org.pentaho.platform.web.http.api.resources.LogicalRoleAssignments;
import org.pentaho.platform.web.http.api.resources.SystemRolesMap;
import org.pentaho.platform.web.http.api.resources.services.UserRoleDaoService;

@Path( "/datafor-modeler/api/userroledao" )
public class UserRoleResource {
    
    private final static String ADMIN = "com.dallerix.repository.admin";
    
    private final static String CREATOR = "com.dallerix.repository.create";
    
    private final static String READ = "com.dallerix.repository.read";
    
    /**
     * Maps each of the three module roles to the Pentaho logical roles it implies; filled once in
     * the static block and only read afterwards, so keys absent here expand to nothing.
     */
    private final static Map<String, Set> IMPLIED_ROLES = new HashMap<String, Set>();
    
    static {
        Set<String> admin = new HashSet<String>();
        admin.add("org.pentaho.repository.read");
        admin.add("org.pentaho.repository.create");
        admin.add("org.pentaho.security.administerSecurity");
        admin.add("org.pentaho.scheduler.manage");
        admin.add("org.pentaho.security.publish");
        admin.add("org.pentaho.repository.execute");
        admin.add("org.pentaho.platform.dataaccess.datasource.security.manage");
        IMPLIED_ROLES.put(ADMIN, admin);
        
        // Same as the admin set minus administerSecurity, so CREATOR implies six roles against
        // ADMIN's seven.
        Set<String> creator = new HashSet<String>();
        creator.add("org.pentaho.repository.read");
        creator.add("org.pentaho.repository.create");
        creator.add("org.pentaho.scheduler.manage");
        creator.add("org.pentaho.security.publish");
        creator.add("org.pentaho.repository.execute");
        creator.add("org.pentaho.platform.dataaccess.datasource.security.manage");
        IMPLIED_ROLES.put(CREATOR, creator);
        
        Set<String> read = new HashSet<String>();
        read.add("org.pentaho.repository.read");
        IMPLIED_ROLES.put(READ, read);
    }
    
    /**
     * One service instance per resource object, shared by both endpoints.
     */
    private final UserRoleDaoService userRoleDaoService = new UserRoleDaoService();
    
    @GET
    @Path( "/logicalRoleMap" )
    @Produces( { "application/xml", "application/json" } )
    @StatusCodes( @ResponseCode(
        code = 403, condition = "Only users with administrative privileges can access this method."
    ) )
    public SystemRolesMap getRoleBindingStruct( @QueryParam( "locale" ) String locale, @QueryParam( "filter" ) String filter ) {
        try {
            // Any exception from here to the return, including a permission failure in this call,
            // is reported as 403 below.
            SystemRolesMap systemRolesMap = userRoleDaoService.getRoleBindingStruct(locale);
            
            // A null or empty filter returns the map untouched.
            if ( filter != null && !"".equals(filter) ) {
                List<LogicalRoleAssignment> assignments = systemRolesMap.getAssignments();
                // The filter is a pipe-separated prefix list, e.g. "com.a|org.b" gives two
                // prefixes, and a role survives if it starts with any of them.
                String[] filters = filter.split("\\|");
                int size = assignments.size();
                
                for ( int i = 0; i < size; i++ ) {
                    LogicalRoleAssignment assignment = assignments.get(i);
                    List<String> roles = assignment.getLogicalRoles();
                    
                    Set<String> rolesNew = new HashSet<String>();
                    // A role matching several prefixes is added once because rolesNew is a set; a
                    // role matching none is dropped, so an assignment can end up with no roles.
                    for ( String role : roles ) {                                                
                        for ( String f : filters ) {
                            if ( role.startsWith(f) ) {
                                rolesNew.add(role);
                            }
                        }
                    }
                                               
                    // Rebuilding the list from a HashSet does not keep the original role order.
                    assignment.setLogicalRoles(new ArrayList<String>(rolesNew));
                }
            }
            
            return systemRolesMap;
        } catch ( Exception e ) {
            // Every failure, not only an authorization one, surfaces as FORBIDDEN with no detail.
            throw new WebApplicationException( Response.Status.FORBIDDEN );
        }
    }
      
    @PUT
    @Consumes( { "application/xml", "application/json" } )
    @Path( "/roleAssignments" )
    @StatusCodes( {
        @ResponseCode( code = 200, condition = "Successfully applied the logical role assignment." ),
        @ResponseCode( code = 403, condition = "Only users with administrative privileges can access this method." )
    } )
    public javax.ws.rs.core.Response setLogicalRoles( final LogicalRoleAssignments roleAssignments ) {
        
        // This expansion runs outside the try, so only a SecurityException thrown by the save
        // below is mapped to 403.
        List<LogicalRoleAssignment> assignments = roleAssignments.getAssignments();
        int size = assignments.size();
        
        for ( int i= 0; i< size; i++ ) {
            LogicalRoleAssignment assignment = assignments.get(i);
            List<String> roles = assignment.getLogicalRoles();
            
            // Every submitted role is kept, and datafor roles also add their mapped set. For
            // example, ["com.dallerix.repository.read"] becomes {"com.dallerix.repository.read",
            // "org.pentaho.repository.read"}.
            Set<String> rolesNew = new HashSet<String>();
            for ( String role : roles ) {
                rolesNew.add(role);
                
                // expand a datafor role into the pentaho permissions it implies
                if ( IMPLIED_ROLES.containsKey(role) ) {
                    rolesNew.addAll(IMPLIED_ROLES.get(role));
                }
            }
                                              
            // The assignment object is changed in place, so the same roleAssignments passed to the
            // save carries the expanded roles, in no fixed order.
            assignment.setLogicalRoles(new ArrayList<String>(rolesNew));
        }
        
        // Expansion happens before saving, so the stored assignment holds the Pentaho roles as
        // well. A later read filtered by "com.dallerix" hides them.
        try {
            userRoleDaoService.setLogicalRoles( roleAssignments );
            // Success answers 204 No Content, not the 200 named in the status-code annotation.
            return Response.noContent().build();
        } catch ( SecurityException e ) {
            throw new WebApplicationException( Response.Status.FORBIDDEN );
        }
    }
}
