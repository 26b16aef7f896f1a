/*
 * Extends the inherited Database class to read the field layout of a table or query, caching
 * results in the shared DBCache. Table fields come either from JDBC column metadata, when this
 * instance's KETTLE_COMPATIBILITY_USE_JDBC_METADATA variable is "true", or from the dialect's
 * field-probing SQL through getQueryFields. The JDBC path turns each column row into a value meta
 * by asking a static, type-sorted list of value meta plugins, which is rebuilt whenever such a
 * plugin is added, removed or changed. The overloads that take refresh clear the whole
 * connection's cache entries before re-reading.
 */
package com.dallerix.modeler.metadata.service;

import java.sql.ResultSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.pentaho.di.core.DBCache;
import org.pentaho.di.core.DBCacheEntry;
import org.pentaho.di.core.database.Database;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleDatabaseException;
import org.pentaho.di.core.logging.LogChannelInterface;
import org.pentaho.di.core.logging.LoggingObjectInterface;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.PluginTypeListener;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaBigNumber;
import org.pentaho.di.core.row.value.ValueMetaBinary;
import org.pentaho.di.core.row.value.ValueMetaBoolean;
import org.pentaho.di.core.row.value.ValueMetaDate;
import org.pentaho.di.core.row.value.ValueMetaFactory;
import org.pentaho.di.core.row.value.ValueMetaInteger;
import org.pentaho.di.core.row.value.ValueMetaInternetAddress;
import org.pentaho.di.core.row.value.ValueMetaNumber;
import org.pentaho.di.core.row.value.ValueMetaPluginType;
import org.pentaho.di.core.row.value.ValueMetaString;
import org.pentaho.di.core.row.value.ValueMetaTimestamp;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.variables.Variables;

public class DatabaseService extends Database {
  /**
   * Variables local to this instance, set only through setVariable; useJdbcMeta reads from here.
   */
  private VariableSpace variables = new Variables();
  private LogChannelInterface log;
  
  /**
   * Volatile so that a list replaced by a plugin event is seen by every thread reading field
   * metadata; each rebuild assigns a list that is already sorted.
   */
  private static volatile List<ValueMetaInterface> valueMetaPluginClasses;
    static {
        // Built once when the class loads and rebuilt on each plugin event below; a failure here
        // throws IllegalStateException, which fails class initialisation.
        initValueMetaPluginClasses();
        // Add a plugin listener for ValueMetaPluginType so we can initialize the ValueMeta instances when a plugin with that interface is found
        PluginRegistry.getInstance().addPluginListener( ValueMetaPluginType.class, new PluginTypeListener() {
            @Override
            public void pluginAdded( Object serviceObject ) {
              initValueMetaPluginClasses();
            }

            @Override
            public void pluginRemoved( Object serviceObject ) {
              initValueMetaPluginClasses();
            }

            @Override
            public void pluginChanged( Object serviceObject ) {
              initValueMetaPluginClasses();
            }
        } );
    }
  public DatabaseService( DatabaseMeta databaseMeta ){
    super( databaseMeta );
  }
    /**
     * If listing the plugins fails, IllegalStateException is thrown before the assignment, so the
     * previous list stays in place.
     */
    private static void initValueMetaPluginClasses() {
      try {
          List<ValueMetaInterface> classes = ValueMetaFactory.getValueMetaPluginClasses();
          // Sort the new list by type id, highest first, before readers can see it
          classes.sort( (o1, o2) -> Integer.compare( o1.getType(), o2.getType() ) * -1 );
          valueMetaPluginClasses = classes;

      } catch ( Exception e ) {
        throw new IllegalStateException("Unable to get list of instantiated value meta plugin classes", e);
      }
    }

  public DatabaseService(LoggingObjectInterface parentObject, DatabaseMeta databaseMeta ) {
    super( parentObject, databaseMeta );
  }
  /**
   * Only the exact lowercase text "true" enables the JDBC path; an unset variable defaults to
   * "false", and "TRUE" does not count.
   */
  boolean useJdbcMeta(){
    String useJdbcMeta = variables.getVariable( "KETTLE_COMPATIBILITY_USE_JDBC_METADATA", "false" );
    return Boolean.TRUE.toString().equals( useJdbcMeta );
  }
  /**
   * Reads column metadata for one table through JDBC, consulting DBCache first. Any failure,
   * including SQL errors, is rethrown as KettleDatabaseException, and the result set is closed in
   * every case.
   */
  public RowMetaInterface getTableFieldsMetaByDbMeta( String schemaName, String tableName ) throws KettleDatabaseException {
    ResultSet rm = null;
    try {
      // Empty names become null. For JDBC getColumns a null schema means the search is not
      // narrowed by schema, and null also selects the nullSchema and nullTable key placeholders.
      if("".equals(schemaName)){
        schemaName = null;
      }
      if("".equals(tableName)){
        tableName = null;
      }
      RowMetaInterface fields = null;
      DBCache dbcache = DBCache.getInstance();
      DBCacheEntry entry = null;

      if ( dbcache != null ) {
      // The key joins a fixed prefix, the schema, a NUL separator and the table, e.g. schema "s" and table "t"
      // give "LIGHTWEIGHT_SALTs\0t". Missing names use the nullSchema and nullTable placeholders.
      entry = new DBCacheEntry( getDatabaseMeta().getName(), "LIGHTWEIGHT_SALT".concat(schemaName == null ? "nullSchema" : schemaName)
            .concat( "\0" ).concat( tableName == null ? "nullTable" : tableName ) );
      fields = dbcache.get( entry );
      if ( fields != null ) {

        return fields;
      }
    }

    // Checked only after the cache, so a cached layout is still returned without a connection;
    // with no connection and no hit, the result is null and nothing is cached.
    if ( getConnection() == null ) {
      return null;
    }
      rm = getConnection().getMetaData().getColumns( null, schemaName, tableName, null );
      if ( fields == null ) {
        fields = new RowMeta();
      }

      while ( rm.next() ) {
        ValueMetaInterface valueMeta = null;
        // Plugins are tried in descending type-id order. The first that returns a non-null preview
        // for this row wins, and one that throws KettleDatabaseException is skipped.
        for ( ValueMetaInterface valueMetaClass : valueMetaPluginClasses ) {
          try {
            ValueMetaInterface v =
                valueMetaClass.getMetadataPreview( getDatabaseMeta(), rm );
            if ( v == null )
              continue;
            valueMeta = v;
            break;
          } catch ( KettleDatabaseException e ) {
            // try the next value meta plugin
          }
        }
        fields.addValueMeta( valueMeta );
      }

      // Stores the freshly read layout under the same key, so the next call for this table is
      // answered from the cache.
      if ( dbcache != null && entry != null && fields != null ) {
        dbcache.put( entry, fields );
      }

      return fields;
    } catch ( Exception e ) {
      throw new KettleDatabaseException( "Failed to fetch fields from jdbc meta ", e );
    } finally {
      // Close errors are swallowed so they cannot replace the result or the exception already
      // being thrown.
      if ( rm != null ) {
        try {
          rm.close();
        } catch ( Exception e ) {
          ;
        }
      }
    }
  }
  
  /**
   * Sets a variable in this instance's own space; for example,
   * KETTLE_COMPATIBILITY_USE_JDBC_METADATA=true switches getTableFieldsMeta to the JDBC path.
   */
  public void setVariable(String variableName, String variableValue) {
    variables.setVariable( variableName, variableValue );
  }

  /**
   * The SQL path builds the quoted schema.table name and asks the dialect for a query that exposes
   * its fields. It then resolves that query's layout with the given refresh flag.
   */
  public RowMetaInterface getTableFieldsMeta( String schemaName, String tableName, Boolean refresh)
      throws KettleDatabaseException {
    if ( useJdbcMeta() ) {
      return getTableFieldsMetaByDbMeta(schemaName, tableName, refresh);
    } else {
      String tableSchema = getDatabaseMeta().getQuotedSchemaTableCombination( schemaName, tableName );
      String sql = getDatabaseMeta().getSQLQueryFields( tableSchema );
      return getQueryFields( sql, false, null, null, refresh );
    }
  }

  /**
   * Adds refresh handling in front of the two-argument read. refresh is unboxed whenever DBCache
   * exists, so it must not be null there; the NullPointerException would surface as
   * KettleDatabaseException.
   */
  public RowMetaInterface getTableFieldsMetaByDbMeta( String schemaName, String tableName, Boolean refresh ) throws KettleDatabaseException {
    try {
      if("".equals(schemaName)){
        schemaName = null;
      }
      if("".equals(tableName)){
        tableName = null;
      }
      RowMetaInterface fields = null;
      DBCache dbcache = DBCache.getInstance();
      DBCacheEntry entry = null;

      if ( dbcache != null ) {
        entry = new DBCacheEntry( getDatabaseMeta().getName(), "LIGHTWEIGHT_SALT".concat(schemaName == null ? "nullSchema" : schemaName)
            .concat( "\0" ).concat( tableName == null ? "nullTable" : tableName ) );
        fields = dbcache.get( entry );
        if ( fields != null && !refresh ) {
          return fields;
        }else if(refresh){
            // Refresh clears every entry for this connection name, not only this table, so the
            // delegated read below misses and goes to JDBC.
            dbcache.clear( getDatabaseMeta().getName());
        }
      }
      // On a miss without refresh, the delegate repeats the same lookup before reading from JDBC.
      return getTableFieldsMetaByDbMeta(schemaName, tableName);
    } catch ( Exception e ) {
      throw new KettleDatabaseException( "Failed to fetch fields from jdbc meta ", e );
    }
  }
  /**
   * Keys the cache by connection name and SQL text and follows the same refresh rules as the table
   * overload. Here, though, a null refresh with a cache present throws NullPointerException
   * directly. On a miss or a refresh, the inherited four-argument getQueryFields does the work.
   */
  public RowMetaInterface getQueryFields( String sql, boolean param, RowMetaInterface inform, Object[] data, Boolean refresh ) throws KettleDatabaseException {

    DBCache dbcache = DBCache.getInstance();
    DBCacheEntry entry = null;
    if ( dbcache != null ) {
      entry = new DBCacheEntry( getDatabaseMeta().getName(), sql );

      RowMetaInterface fields = dbcache.get( entry );
      if ( fields != null && !refresh ) {
        return fields;
      }else if(refresh){
        dbcache.clear( getDatabaseMeta().getName());
      }
    }
    return getQueryFields(sql,param,inform,data);
  }
  /**
   * Builds a layout from the column metadata the driver reports for a name: the SQL text if it is
   * not blank, otherwise the connection's name, with empty strings for catalog, schema and column
   * pattern. Each row's SOURCE_DATA_TYPE text is matched against type names, e.g. "Long" maps to
   * integer and "BigDecimal" to big number. The column's name, size, mask and number symbols are
   * then copied on. This method never returns null or an empty layout: both cases throw.
   */
  RowMetaInterface getQueryFieldsFromDatabaseMetaData( String sql ) throws Exception {
      ResultSet columns = null;
      RowMeta meta = new RowMeta();
    try {
      columns = this.getConnection().getMetaData().getColumns( "", "", StringUtils.isNotBlank( sql ) ? sql : getDatabaseMeta().getName(), "" );
      while ( columns.next() ) {

        ValueMetaInterface columnvalue = null;
        String name = columns.getString( "COLUMN_NAME" );
        String type = columns.getString( "SOURCE_DATA_TYPE" );
        int size = columns.getInt( "COLUMN_SIZE" );

        if ( type.equals( "Integer" ) || type.equals( "Long" ) ) {
          columnvalue = new ValueMetaInteger();
        } else if ( type.equals( "BigDecimal" ) || type.equals( "BigNumber" ) ) {
          columnvalue = new ValueMetaBigNumber();
        } else if ( type.equals( "Double" ) || type.equals( "Number" ) ) {
          columnvalue = new ValueMetaNumber();
        } else if ( type.equals( "String" ) ) {
          columnvalue = new ValueMetaString();
        } else if ( type.equals( "Date" ) ) {
          columnvalue = new ValueMetaDate();
        } else if ( type.equals( "Boolean" ) ) {
          columnvalue = new ValueMetaBoolean();
        } else if ( type.equals( "Binary" ) ) {
          columnvalue = new ValueMetaBinary();
        } else if ( type.equals( "Timestamp" ) ) {
          columnvalue = new ValueMetaTimestamp();
        } else if ( type.equals( "Internet Address" ) ) {
          columnvalue = new ValueMetaInternetAddress();
        }
        // One unmapped type aborts the whole read: meta is set to null and the loop stops, so the
        // final check throws even when earlier columns were mapped.
        if ( columnvalue == null ) {
          if ( log != null ) {
            log.logBasic( "Database.getQueryFields() ValueMetaInterface mapping not resolved for the column " + name );
          }
          meta = null;
          break;
        } else {
          columnvalue.setName( name );
          columnvalue.setComments( name );
          columnvalue.setLength( size );
          columnvalue.setOriginalColumnTypeName( type );
          columnvalue.setConversionMask( columns.getString( "SOURCE_MASK" ) );
          columnvalue.setDecimalSymbol( columns.getString( "SOURCE_DECIMAL_SYMBOL" ) );
          columnvalue.setGroupingSymbol( columns.getString( "SOURCE_GROUPING_SYMBOL" ) );
          columnvalue.setCurrencySymbol( columns.getString( "SOURCE_CURRENCY_SYMBOL" ) );
          meta.addValueMeta( columnvalue );
        }
      }
    } catch ( Exception e ) {
      throw e;
    } finally {
      if ( columns != null ) {
        try {
          columns.close();
        } catch ( Exception warn ) {
          warn.printStackTrace();
        }
      }
    }
    if ( meta != null && !meta.isEmpty() ) {
      return meta;
    } else {
      throw new Exception( "Error in Database.getQueryFields()" );
    }
  }

}
