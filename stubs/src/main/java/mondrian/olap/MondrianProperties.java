// Stand-in for the OLAP engine's MondrianProperties: a live Properties map with the property fields this plug-in names.
package mondrian.olap;

import java.util.Properties;

/**
 * Keeps every engine setting as a plain String in one Properties map shared through instance(),
 * where each Property field names a key and a default and reads or writes that map directly. This
 * differs from the engine, whose settings are typed (boolean, integer and so on) and whose
 * instance() also loads a properties file and the system properties, which this stub never does.
 */
public class MondrianProperties extends Properties {
  private static final MondrianProperties INSTANCE = new MondrianProperties();

  public static MondrianProperties instance() {
    return INSTANCE;
  }

  /** One engine setting: its key in this map and its default; get() reads the live value. */
  public class Property {
    private final String path;
    private final String defaultValue;

    Property(String path, String defaultValue) {
      this.path = path;
      this.defaultValue = defaultValue;
    }

    public String getPath() {
      return path;
    }

    public String getDefaultValue() {
      return defaultValue;
    }

    /**
     * Always gives a String, or the default when the key is unset, where the engine's boolean and
     * integer properties return those types.
     */
    public String get() {
      return getProperty(path, defaultValue);
    }

    /**
     * Writes straight into the map, so no change triggers fire, unlike the engine's properties,
     * which notify registered triggers when a value changes.
     */
    public String set(String value) {
      Object old = value == null ? remove(path) : setProperty(path, value);
      return old == null ? null : old.toString();
    }
  }

  private Property p(String path, String defaultValue) {
    return new Property(path, defaultValue);
  }

  public final Property AggregateRules = p("mondrian.rolap.aggregates.rules", "/DefaultRules.xml");
  public final Property AggregateRuleTag = p("mondrian.rolap.aggregates.rule.tag", "default");
  public final Property AlertNativeEvaluationUnsupported = p("mondrian.native.unsupported.alert", "OFF");
  public final Property CaseSensitive = p("mondrian.olap.case.sensitive", "false");
  public final Property CatalogURL = p("mondrian.catalogURL", null);
  public final Property CellBatchSize = p("mondrian.rolap.cellBatchSize", "-1");
  public final Property ChooseAggregateByVolume = p("mondrian.rolap.aggregates.ChooseByVolume", "false");
  public final Property CompareSiblingsByOrderKey = p("mondrian.rolap.compareSiblingsByOrderKey", "false");
  public final Property CrossJoinOptimizerSize = p("mondrian.olap.fun.crossjoin.optimizer.size", "0");
  public final Property DataSourceResolverClass = p("mondrian.spi.dataSourceResolverClass", null);
  public final Property DisableCaching = p("mondrian.rolap.star.disableCaching", "false");
  public final Property DisableLocalSegmentCache = p("mondrian.rolap.star.disableLocalSegmentCache", "false");
  public final Property EnableDrillThrough = p("mondrian.drillthrough.enable", "true");
  public final Property EnableExpCache = p("mondrian.expCache.enable", "true");
  public final Property EnableGroupingSets = p("mondrian.rolap.groupingsets.enable", "false");
  public final Property EnableInMemoryRollup = p("mondrian.rolap.EnableInMemoryRollup", "true");
  public final Property EnableNativeCrossJoin = p("mondrian.native.crossjoin.enable", "true");
  public final Property EnableNativeFilter = p("mondrian.native.filter.enable", "true");
  public final Property EnableNativeNonEmpty = p("mondrian.native.nonempty.enable", "true");
  public final Property EnableNativeOrder = p("mondrian.native.order.enable", "true");
  public final Property EnableNativeSubset = p("mondrian.native.subset.enable", "true");
  public final Property EnableNativeTopCount = p("mondrian.native.topcount.enable", "true");
  public final Property EnableNonEmptyOnAllAxis = p("mondrian.rolap.nonempty", "false");
  public final Property EnableSumBottom = p("mondrian.olap.sum.bottom.enable", "false");
  public final Property EnableTotalBottom = p("mondrian.olap.total.bottom.enable", "false");
  public final Property EnableTotalCount = p("mondrian.xmla.drillthroughTotalCount.enable", "true");
  public final Property EnableTriggers = p("mondrian.olap.triggers.enable", "true");
  public final Property ExecutionHistorySize = p("mondrian.server.monitor.executionHistorySize", "1000");
  public final Property ExpandNonNative = p("mondrian.native.ExpandNonNative", "false");
  public final Property ExpCompilerClass = p("mondrian.calc.ExpCompiler.class", null);
  public final Property FilterChildlessSnowflakeMembers = p("mondrian.rolap.FilterChildlessSnowflakeMembers", "true");
  public final Property FoodmartJdbcURL = p("mondrian.foodmart.jdbcURL", "jdbc:odbc:MondrianFoodMart");
  public final Property GenerateAggregateSql = p("mondrian.rolap.aggregates.generateSql", "false");
  public final Property GenerateFormattedSql = p("mondrian.rolap.generate.formatted.sql", "false");
  public final Property IgnoreInvalidMembers = p("mondrian.rolap.ignoreInvalidMembers", "false");
  public final Property IgnoreInvalidMembersDuringQuery = p("mondrian.rolap.ignoreInvalidMembersDuringQuery", "false");
  public final Property IgnoreMeasureForNonJoiningDimension = p("mondrian.olap.agg.IgnoreMeasureForNonJoiningDimension", "false");
  public final Property InfinityRepresentation = p("mondrian.olap.InfinityRepresentation", "Infinity");
  public final Property IterationLimit = p("mondrian.rolap.iterationLimit", "0");
  public final Property JdbcDrivers = p("mondrian.jdbcDrivers", "org.postgresql.Driver");
  public final Property JdbcFactoryClass = p("mondrian.rolap.aggregates.jdbcFactoryClass", null);
  public final Property LocalePropFile = p("mondrian.rolap.localePropFile", null);
  public final Property MaxConstraints = p("mondrian.rolap.maxConstraints", "1000");
  public final Property MaxEvalDepth = p("mondrian.rolap.evaluate.MaxEvalDepth", "10");
  public final Property MaxRows = p("mondrian.xmla.drillthroughMaxRows", "1000");
  public final Property MemoryMonitor = p("mondrian.util.memoryMonitor.enable", "false");
  public final Property MemoryMonitorClass = p("mondrian.util.MemoryMonitor.class", null);
  public final Property MemoryMonitorThreshold = p("mondrian.util.memoryMonitor.percentage.threshold", "90");
  public final Property NativizeMaxResults = p("mondrian.native.NativizeMaxResults", "150000");
  public final Property NativizeMinThreshold = p("mondrian.native.NativizeMinThreshold", "100000");
  public final Property NeedDimensionPrefix = p("mondrian.olap.elements.NeedDimensionPrefix", "false");
  public final Property NullMemberCaption = p("mondrian.olap.NullMemberCaption", "#null");
  public final Property NullMemberRepresentation = p("mondrian.olap.NullMemberRepresentation", "#null");
  public final Property OptimizePredicates = p("mondrian.rolap.aggregates.optimizePredicates", "true");
  public final Property PropertyValueMapFactoryClass = p("mondrian.rolap.RolapMember.PropertyValueMapFactory.class", null);
  public final Property QueryLimit = p("mondrian.query.limit", "40");
  public final Property QueryTimeout = p("mondrian.rolap.queryTimeout", "0");
  public final Property ReadAggregates = p("mondrian.rolap.aggregates.Read", "false");
  public final Property ResultLimit = p("mondrian.result.limit", "0");
  public final Property RolapConnectionShepherdNbThreads = p("mondrian.rolap.maxQueryThreads", "20");
  public final Property RolapConnectionShepherdThreadPollingInterval = p("mondrian.rolap.shepherdThreadPollingInterval", "1000ms");
  public final Property SegmentCache = p("mondrian.rolap.SegmentCache", null);
  public final Property SegmentCacheManagerNumberCacheThreads = p("mondrian.rolap.maxCacheThreads", "100");
  public final Property SegmentCacheManagerNumberSqlThreads = p("mondrian.rolap.maxSqlThreads", "100");
  public final Property SolveOrderMode = p("mondrian.rolap.SolveOrderMode", "ABSOLUTE");
  public final Property SparseSegmentCountThreshold = p("mondrian.rolap.SparseSegmentValueThreshold", "1000");
  public final Property SparseSegmentDensityThreshold = p("mondrian.rolap.SparseSegmentDensityThreshold", "0.5");
  public final Property SqlMemberSourceValuePoolFactoryClass = p("mondrian.rolap.SqlMemberSource.ValuePoolFactory.class", null);
  public final Property StatisticsProviders = p("mondrian.statistics.providers", null);
  public final Property SumMemberRepresentation = p("mondrian.olap.SumMemberRepresentation", "Sum");
  public final Property TotalMemberRepresentation = p("mondrian.olap.TotalMemberRepresentation", "Total");
  public final Property UseAggregates = p("mondrian.rolap.aggregates.Use", "false");
  public final Property VfsClass = p("mondrian.spi.vfsClass", null);
  public final Property XmlaSchemaRefreshInterval = p("mondrian.xmla.SchemaRefreshInterval", "3000ms");
}
