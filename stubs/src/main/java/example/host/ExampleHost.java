// The example host: a plain stand-in of the BI platform server that loads the plug-in folder and serves its REST resources.
package example.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;
import javax.xml.parsers.DocumentBuilderFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import mondrian.olap.MondrianProperties;

import org.apache.commons.io.FileUtils;
import org.pentaho.database.model.DatabaseConnection;
import org.pentaho.database.model.DatabaseType;
import org.pentaho.database.model.IDatabaseConnection;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.platform.api.repository.datasource.IDatasourceMgmtService;
import org.pentaho.platform.repository.datasource.InMemoryDatasourceMgmtService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.pentaho.platform.api.email.IEmailConfiguration;
import org.pentaho.platform.api.email.IEmailService;
import org.pentaho.platform.api.engine.IAuthorizationAction;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.api.engine.IPluginManager;
import org.pentaho.platform.api.engine.IPluginResourceLoader;
import org.pentaho.platform.api.repository2.unified.IUnifiedRepository;
import org.pentaho.platform.api.repository2.unified.MemoryUnifiedRepository;
import org.pentaho.platform.api.repository2.unified.RepositoryFileAcl;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.engine.core.system.UserSession;
import org.pentaho.platform.engine.security.SecurityHelper;
import org.pentaho.platform.repository.usersettings.UserSettingService;
import org.pentaho.platform.repository2.unified.lifecycle.DelegatingBackingRepositoryLifecycleManager;
import org.pentaho.platform.security.policy.rolebased.RoleAuthorizationPolicy;
import org.pentaho.platform.util.messages.LocaleHelper;
import org.pentaho.platform.web.http.api.resources.services.UserRoleDaoService;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.spi.container.servlet.ServletContainer;

public class ExampleHost {
  public static final String PLUGIN_ID = "datafor-modeler";
  private final Properties config;
  private Server server;
  private String baseUrl;
  private File solution;

  public ExampleHost( Properties config ) {
    this.config = config;
  }

  public static void main( String[] args ) throws Exception {
    ExampleHost host = new ExampleHost( loadConfig( args.length > 0 ? args[0] : "stubs/host.properties" ) );
    host.start();
    System.out.println( "Example host started: " + host.getBaseUrl() );
    System.out.println( "Plug-in endpoints: " + host.getBaseUrl() + "plugin/" + PLUGIN_ID + "/api/..." );
    host.server.join();
  }

  /** Reads the host config file; HOST_PORT and the PG* variables of the environment take precedence. */
  public static Properties loadConfig( String path ) throws IOException {
    Properties p = new Properties();
    InputStream in = new FileInputStream( path );
    try {
      p.load( in );
    } finally {
      in.close();
    }
    String[][] env = { { "HOST_PORT", "port" }, { "PGHOST", "db.host" }, { "PGPORT", "db.port" }, { "PGUSER", "db.user" },
      { "PGPASSWORD", "db.password" } };
    for ( String[] e : env ) {
      if ( System.getenv( e[0] ) != null ) {
        p.setProperty( e[1], System.getenv( e[0] ) );
      }
    }
    return p;
  }

  public String getBaseUrl() {
    return baseUrl;
  }

  public void start() throws Exception {
    File home = new File( config.getProperty( "home", System.getProperty( "java.io.tmpdir" ) + "/example-host-"
        + System.currentTimeMillis() ) );
    solution = new File( home, "pentaho-solutions" );
    FileUtils.copyDirectory( new File( config.getProperty( "plugin.dir" ) ), new File( solution, "system/" + PLUGIN_ID ) );
    new File( solution, "system/datasource/files" ).mkdirs();
    if ( Boolean.parseBoolean( config.getProperty( "product", "false" ) ) ) {
      new File( home, "tomcat/webapps/console" ).mkdirs();
    }
    server = new Server();
    ServerConnector connector = new ServerConnector( server );
    connector.setHost( "127.0.0.1" );
    connector.setPort( Integer.parseInt( config.getProperty( "port", "8080" ) ) );
    server.addConnector( connector );
    connector.open();
    baseUrl = "http://127.0.0.1:" + connector.getLocalPort() + "/pentaho/";
    PentahoSystem.init( solution.getAbsolutePath(), baseUrl, config );
    registerHostServices();
    runAsAdmin( new Step() {
      public void run() throws Exception {
        if ( Boolean.parseBoolean( config.getProperty( "product", "false" ) ) ) {
          prepareProduct();
        }
        loadPlugin();
      }
    } );
  }

  /** A connection on the host's PostgreSQL; its database is created when missing. */
  private IDatabaseConnection connection( String name, String type, String database ) throws SQLException {
    DatabaseConnection c = new DatabaseConnection();
    c.setName( name );
    c.setDatabaseType( DatabaseType.of( type ) );
    c.setHostname( config.getProperty( "db.host" ) );
    c.setDatabasePort( config.getProperty( "db.port" ) );
    c.setUsername( config.getProperty( "db.user" ) );
    c.setPassword( config.getProperty( "db.password" ) );
    c.setDatabaseName( "postgres" );
    Connection jdbc = DriverManager.getConnection( DatabaseMeta.buildURL( c ), c.getUsername(), c.getPassword() );
    try {
      PreparedStatement ps = jdbc.prepareStatement( "SELECT 1 FROM pg_database WHERE datname = ?" );
      ps.setString( 1, database );
      if ( !ps.executeQuery().next() ) {
        jdbc.createStatement().execute( "CREATE DATABASE \"" + database.replace( "\"", "\"\"" ) + "\"" );
      }
    } finally {
      jdbc.close();
    }
    c.setDatabaseName( database );
    return c;
  }

  private void registerHostServices() throws SQLException {
    IDatasourceMgmtService connections = new InMemoryDatasourceMgmtService();
    List<String> users = new ArrayList<String>();
    StringBuilder engineProperties = new StringBuilder();
    for ( String key : config.stringPropertyNames() ) {
      String[] values = config.getProperty( key ).split( "\\s*,\\s*" );
      if ( key.startsWith( "user." ) ) {
        UserRoleDaoService.addUser( key.substring( 5 ), values[0], Arrays.asList( values ).subList( 1, values.length ) );
        users.add( key.substring( 5 ) );
      } else if ( key.startsWith( "role." ) ) {
        UserRoleDaoService.bindRole( key.substring( 5 ), Arrays.asList( values ) );
      } else if ( key.startsWith( "connection." ) ) {
        connections.createDatasource( connection( key.substring( 11 ), values[0], values[1] ) );
      } else if ( key.startsWith( "mondrian." ) ) {
        engineProperties.append( key ).append( '=' ).append( config.getProperty( key ) ).append( '\n' );
        MondrianProperties.instance().setProperty( key, config.getProperty( key ) );
      }
    }
    PentahoSystem.registerObject( connections );
    PentahoSystem.registerReference( "backingRepositoryLifecycleManager", new DelegatingBackingRepositoryLifecycleManager() );
    PentahoSystem.registerObject( new MemoryUnifiedRepository( config.getProperty( "singleTenantAdminUserName" ), users,
        engineProperties.toString().getBytes( StandardCharsets.UTF_8 ) ) );
    PentahoSystem.registerReference( "singleTenantAdminUserName", config.getProperty( "singleTenantAdminUserName" ) );
    PentahoSystem.registerReference( "singleTenantAdminAuthorityName", config.getProperty( "singleTenantAdminAuthorityName" ) );
    PentahoSystem.registerObject( new RoleAuthorizationPolicy() );
    PentahoSystem.registerReference( "IEmailService", new HostEmailService() );
    PentahoSystem.registerObject( new UserSettingService() );
    PentahoSystem.registerObject( new AuthenticationProvider() {
      public Authentication authenticate( Authentication auth ) {
        if ( !UserRoleDaoService.checkPassword( auth.getName(), String.valueOf( auth.getCredentials() ) ) ) {
          throw new BadCredentialsException( "bad credentials" );
        }
        return SecurityHelper.getInstance().createAuthentication( auth.getName() );
      }

      public boolean supports( Class<?> type ) {
        return UsernamePasswordAuthenticationToken.class.isAssignableFrom( type );
      }
    } );
    PentahoSystem.registerObject( new IPluginManager() {
      public List<String> getRegisteredPlugins() {
        return Arrays.asList( PLUGIN_ID );
      }
    } );
    PentahoSystem.registerObject( new IPluginResourceLoader() {
      // pluginClass is ignored: every setting comes from this plug-in's settings.xml, where the
      // platform's loader finds the plug-in that owns the class. A key such as settings/x is
      // walked tag by tag, with the part naming the root element skipped. A missing element or any
      // read error gives defaultValue.
      public String getPluginSetting( Class<?> pluginClass, String key, String defaultValue ) {
        try {
          Element e = xml( "settings.xml" ).getDocumentElement();
          for ( String name : key.split( "/" ) ) {
            e = e == null || name.equals( e.getTagName() ) ? e : child( e, name );
          }
          return e == null ? defaultValue : e.getTextContent().trim();
        } catch ( Exception ex ) {
          return defaultValue;
        }
      }
    } );
  }

  /** In product mode the product prepares what the plug-in's lifecycle leaves to it: config tables, /etc/mondrian ACL. */
  private void prepareProduct() throws Exception {
    IDatabaseConnection datafor = PentahoSystem.get( IDatasourceMgmtService.class ).getDatasourceByName( "datafor" );
    Connection jdbc = DriverManager.getConnection( DatabaseMeta.buildURL( datafor ), datafor.getUsername(), datafor
        .getPassword() );
    try {
      for ( File script : new File( solution, "system/" + PLUGIN_ID + "/sql/postgresql" ).listFiles() ) {
        if ( !jdbc.getMetaData().getTables( null, null, script.getName().replace( ".sql", "" ), null ).next() ) {
          jdbc.createStatement().execute( FileUtils.readFileToString( script, StandardCharsets.UTF_8 ) );
        }
      }
    } finally {
      jdbc.close();
    }
    IUnifiedRepository repository = PentahoSystem.get( IUnifiedRepository.class );
    Serializable mondrian = repository.getFile( "/etc/mondrian" ).getId();
    RepositoryFileAcl acl = repository.getAcl( mondrian );
    acl.getAces().add( new RepositoryFileAcl.Ace( "Authenticated", RepositoryFileAcl.ROLE, Arrays.asList(
        RepositoryFileAcl.ALL ), true ) );
    repository.updateAcl( mondrian, acl );
  }

  private Document xml( String pluginFile ) throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new File( solution, "system/" + PLUGIN_ID + "/"
        + pluginFile ) );
  }

  private static Element child( Element parent, String name ) {
    for ( Node n = parent.getFirstChild(); n != null; n = n.getNextSibling() ) {
      if ( n instanceof Element && name.equals( n.getNodeName() ) ) {
        return (Element) n;
      }
    }
    return null;
  }

  /** Loads plugin.spring.xml and plugin.xml: beans go to PentahoSystem, @Path beans to Jersey, then the lifecycle runs. */
  private void loadPlugin() throws Exception {
    FileSystemXmlApplicationContext spring = new FileSystemXmlApplicationContext( "file:" + new File( solution, "system/"
        + PLUGIN_ID + "/plugin.spring.xml" ).getAbsolutePath() );
    DefaultResourceConfig resources = new DefaultResourceConfig();
    resources.getFeatures().put( JSONConfiguration.FEATURE_POJO_MAPPING, Boolean.TRUE );
    for ( String name : spring.getBeanDefinitionNames() ) {
      Object bean = spring.getBean( name );
      PentahoSystem.registerObject( bean );
      PentahoSystem.registerReference( name, bean );
      if ( bean instanceof IAuthorizationAction ) {
        UserRoleDaoService.addLogicalRole( ( (IAuthorizationAction) bean ).getName() );
      }
      if ( bean.getClass().isAnnotationPresent( Path.class ) ) {
        resources.getSingletons().add( bean );
      }
    }
    ServletContextHandler context = new ServletContextHandler( ServletContextHandler.NO_SESSIONS );
    context.setContextPath( "/pentaho" );
    context.addFilter( new FilterHolder( new BasicAuthFilter() ), "/*", EnumSet.of( DispatcherType.REQUEST ) );
    context.addServlet( new ServletHolder( new ServletContainer( resources ) ), "/plugin/*" );
    server.setHandler( context );
    server.start();

    Element listener = child( xml( "plugin.xml" ).getDocumentElement(), "lifecycle-listener" );
    if ( listener != null ) {
      Object lifecycle = Class.forName( listener.getAttribute( "class" ) ).newInstance();
      for ( String step : new String[] { "init", "loaded", "ready" } ) {
        lifecycle.getClass().getMethod( step ).invoke( lifecycle );
      }
    }
  }

  public void stop() throws Exception {
    server.stop();
  }

  /** The host's email settings: the email.* entries of the host config, read at each call. */
  static class HostEmailService implements IEmailService {
    private static String get( String key ) {
      return PentahoSystem.getSystemSetting( "email." + key, "" );
    }

    public IEmailConfiguration getEmailConfig() {
      return new IEmailConfiguration() {
        public String getSmtpHost() { return get( "smtpHost" ); }
        public Integer getSmtpPort() { return Integer.valueOf( get( "smtpPort" ) ); }
        public String getSmtpProtocol() { return get( "smtpProtocol" ); }
        public boolean isAuthenticate() { return Boolean.parseBoolean( get( "authenticate" ) ); }
        public boolean isUseStartTls() { return Boolean.parseBoolean( get( "useStartTls" ) ); }
        public boolean isUseSsl() { return Boolean.parseBoolean( get( "useSsl" ) ); }
        public boolean isDebug() { return Boolean.parseBoolean( get( "debug" ) ); }
        public String getUserId() { return get( "userId" ); }
        public String getPassword() { return get( "password" ); }
        public String getFromName() { return get( "fromName" ); }
      };
    }
  }

  interface Step {
    void run() throws Exception;
  }

  static void runAsAdmin( Step step ) throws Exception {
    String admin = PentahoSystem.get( String.class, "singleTenantAdminUserName", null );
    PentahoSessionHolder.setSession( new UserSession( admin, "host-start", LocaleHelper.getLocale(), true, null ) );
    SecurityContextHolder.getContext().setAuthentication( SecurityHelper.getInstance().createAuthentication( admin ) );
    try {
      step.run();
    } finally {
      PentahoSessionHolder.removeSession();
      SecurityContextHolder.clearContext();
    }
  }

  /** HTTP basic sign-in against the host's users: each request runs with the user's session and Spring Authentication. */
  static class BasicAuthFilter implements Filter {
    private final Map<String, IPentahoSession> sessions = new ConcurrentHashMap<String, IPentahoSession>();

    public void init( FilterConfig config ) {
    }

    public void destroy() {
    }

    public void doFilter( ServletRequest req, ServletResponse res, FilterChain chain ) throws IOException,
      ServletException {
      String header = ( (HttpServletRequest) req ).getHeader( "Authorization" );
      String[] credentials = header != null && header.startsWith( "Basic " ) ? new String( Base64.getDecoder().decode(
          header.substring( 6 ).trim() ), StandardCharsets.UTF_8 ).split( ":", 2 ) : null;
      if ( credentials == null || credentials.length < 2 || !UserRoleDaoService.checkPassword( credentials[0],
          credentials[1] ) ) {
        HttpServletResponse response = (HttpServletResponse) res;
        response.setHeader( "WWW-Authenticate", "Basic realm=\"example host\"" );
        response.sendError( HttpServletResponse.SC_UNAUTHORIZED );
        return;
      }
      String user = credentials[0];
      LocaleHelper.setLocale( req.getLocale() );
      if ( !sessions.containsKey( user ) ) {
        // One session per user name is kept for the filter's whole life and shared by all of that
        // user's requests, where the platform keeps the session in the HTTP session.
        sessions.put( user, new UserSession( user, "session-" + user, LocaleHelper.getLocale(), true, null ) );
      }
      PentahoSessionHolder.setSession( sessions.get( user ) );
      SecurityContextHolder.getContext().setAuthentication( SecurityHelper.getInstance().createAuthentication( user ) );
      try {
        chain.doFilter( req, res );
      } finally {
        PentahoSessionHolder.removeSession();
        LocaleHelper.setLocale( null );
        SecurityContextHolder.clearContext();
      }
    }
  }
}
