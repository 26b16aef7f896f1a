// Stand-in for the host's PentahoSystem: an object registry, the application context and the system settings.
package org.pentaho.platform.engine.core.system;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.pentaho.platform.api.engine.IApplicationContext;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.engine.core.solution.PentahoSessionParameterProvider;

public class PentahoSystem {
  private static final Map<Class<?>, Object> BY_CLASS = new ConcurrentHashMap<Class<?>, Object>();
  private static final Map<String, Object> BY_NAME = new ConcurrentHashMap<String, Object>();
  private static Properties systemSettings = new Properties();
  private static IApplicationContext applicationContext;

  /** Sets the solution folder, the server's base URL and the system settings (read with getSystemSetting). */
  public static void init( final String solutionRoot, final String baseUrl, Properties settings ) {
    systemSettings = settings;
    applicationContext = new IApplicationContext() {
      public String getSolutionPath( String path ) {
        return new File( solutionRoot, path ).getPath() + ( path.endsWith( "/" ) ? "/" : "" );
      }

      public String getSolutionRootPath() {
        return solutionRoot;
      }

      public String getFullyQualifiedServerURL() {
        return baseUrl;
      }

      public String getBaseUrl() {
        return baseUrl;
      }

      public String getPentahoServerName() {
        return settings.getProperty( "name", "example-host" );
      }
    };
  }

  /** Registers an object under its class, its superclasses and every interface they implement. */
  public static void registerObject( Object object ) {
    // Here a later object replaces an earlier one under each class or interface they share, so get
    // and getAll see only the last one; the host keeps every registration.
    for ( Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass() ) {
      BY_CLASS.put( c, object );
      registerInterfaces( c, object );
    }
  }

  private static void registerInterfaces( Class<?> c, Object object ) {
    for ( Class<?> i : c.getInterfaces() ) {
      BY_CLASS.put( i, object );
      registerInterfaces( i, object );
    }
  }

  public static void registerReference( String name, Object object ) {
    BY_NAME.put( name, object );
  }

  public static <T> T get( Class<T> type ) {
    return get( type, null, null );
  }

  public static <T> T get( Class<T> type, IPentahoSession session ) {
    return get( type, null, session );
  }

  /**
   * The session argument is ignored here, so every caller gets the same registered object; the
   * host's object factory can hand out session-scoped objects per session.
   */
  public static <T> T get( Class<T> type, String name, IPentahoSession session ) {
    Object o = name == null ? BY_CLASS.get( type ) : BY_NAME.get( name );
    return type.isInstance( o ) ? type.cast( o ) : null;
  }

  /** Every registered object of the type: by class and by name. */
  public static <T> java.util.List<T> getAll( Class<T> type ) {
    java.util.Set<Object> seen = java.util.Collections.newSetFromMap( new java.util.IdentityHashMap<Object, Boolean>() );
    java.util.List<T> all = new java.util.ArrayList<T>();
    for ( Object o : BY_CLASS.values() ) {
      if ( type.isInstance( o ) && seen.add( o ) ) {
        all.add( type.cast( o ) );
      }
    }
    for ( Object o : BY_NAME.values() ) {
      if ( type.isInstance( o ) && seen.add( o ) ) {
        all.add( type.cast( o ) );
      }
    }
    return all;
  }

  public static IApplicationContext getApplicationContext() {
    return applicationContext;
  }

  public static String getSystemSetting( String path, String defaultValue ) {
    return systemSettings.getProperty( path, defaultValue );
  }

  /** Marks the session as started; the host runs its session start-up actions here. */
  public static void sessionStartup( IPentahoSession session, PentahoSessionParameterProvider parameters ) {
    session.setAttribute( "sessionStarted", Boolean.TRUE );
  }
}
