/*
 * Exposes a JAX-RS resource for reading and changing Mondrian OLAP engine properties. A static
 * table, built once when the class loads, describes selected properties and is keyed by each
 * property's path. The meta endpoints merge that table with live engine values. Writes load a
 * stored properties file through FileService, change it, save it whole, and only then apply the
 * change to the running MondrianProperties instance, so a change both persists and takes effect.
 * The map endpoint reads the stored file while realmap and meta read in-memory settings, so the
 * two can report different values.
 */
package com.dallerix.modeler;

import com.dallerix.modeler.auth.FileService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import mondrian.olap.MondrianProperties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * olap配置调整相关页面支持功能
 */
@Path("/datafor-modeler/api/olap/config")
public class OlapConfigResource {

	/**
	 * Shared descriptor table keyed by Mondrian property path; each value is a JSONObject with
	 * name, code, type, defaults, desc, an optional zhdesc, range and editable. It is filled by
	 * the static block, but meta and innerResetdefault later add a "value" key to these same
	 * objects, so what metaonly and getMondrianPropsMeta return depends on which of those ran
	 * before.
	 */
	static JSONObject meta = new JSONObject();

	/**
	 * Returns the shared object itself, so a caller that modifies it changes what every endpoint
	 * of this class reports.
	 */
	public static JSONObject getMondrianPropsMeta() {
		return meta;
	}

	static {
		// Runs once during class initialisation, so the table is filled before any handler or
		// getMondrianPropsMeta can read it.
		initMeta();
	}

	/**
	 * All entries are added inside one try, so an exception thrown while building arguments, for
	 * example from MondrianProperties.instance(), skips every later entry and leaves meta partly
	 * filled, with nothing logged.
	 */
	private static void initMeta() {
		try {

			// Argument order: display name, property path from getPath() which becomes the table
			// key, the Mondrian default as a string, a type label, the English description, then
			// the allowed values as one comma-separated string (empty for free input) and the
			// editable flag.
			addMeta("AggregateRules",MondrianProperties.instance().AggregateRules.getPath(), MondrianProperties.instance().AggregateRules.getDefaultValue(), "String",
					"String property containing the name of the file which defines the rules for recognizing an aggregate table", "", false);
			addMeta("AggregateRuleTag", MondrianProperties.instance().AggregateRuleTag.getPath(), MondrianProperties.instance().AggregateRuleTag.getDefaultValue(), "String",
					"String property that is the AggRule element's tag value.", "", false);
			// A string property limited to three choices; the UI receives them as the single range
			// string "OFF,WARN,ERROR".
			addMeta("AlertNativeEvaluationUnsupported", MondrianProperties.instance().AlertNativeEvaluationUnsupported.getPath(), MondrianProperties.instance().AlertNativeEvaluationUnsupported.getDefaultValue(), "String",
							"Alerting action to take in case native evaluation of a function is enabled but not supported for that function's usage in a particular query.  (No alert is ever raised in cases where native evaluation would definitely have been wasted effort.)", "OFF,WARN,ERROR", false);
			addMeta("CaseSensitive", MondrianProperties.instance().CaseSensitive.getPath(), MondrianProperties.instance().CaseSensitive.getDefaultValue(), "Boolean",
					"whether the MDX parser resolves uses case-sensitive matching when looking up identifiers", "true,false", false);
			addMeta("CatalogURL", MondrianProperties.instance().CatalogURL.getPath(), MondrianProperties.instance().CatalogURL.getDefaultValue(), "String",
					"Property that contains the URL of the catalog", "", false);
			addMeta("CellBatchSize", MondrianProperties.instance().CellBatchSize.getPath(), MondrianProperties.instance().CellBatchSize.getDefaultValue(), "Integer",
					"number of cells that are batched together when building segments", "", false);
			addMeta("ChooseAggregateByVolume", MondrianProperties.instance().ChooseAggregateByVolume.getPath(), MondrianProperties.instance().ChooseAggregateByVolume.getDefaultValue(), "Boolean",
					"whether aggregate tables are ordered by their volume or row count", "true,false", false);
			addMeta("CompareSiblingsByOrderKey", MondrianProperties.instance().CompareSiblingsByOrderKey.getPath(), MondrianProperties.instance().CompareSiblingsByOrderKey.getDefaultValue(),
					"Boolean",
					"whether sibling members are compared according to order key value fetched from their ordinal expression",
					"true,false", false);
			addMeta(
					"CrossJoinOptimizerSize",
					MondrianProperties.instance().CrossJoinOptimizerSize.getPath(),
					MondrianProperties.instance().CrossJoinOptimizerSize.getDefaultValue(),
					"Integer",
					"If a crossjoin input list's size is larger than this property's value and the axis has the \"NON EMPTY\" qualifier, then the crossjoin non-empty optimizer is applied",
					"", false);
			addMeta("DataSourceResolverClass", MondrianProperties.instance().DataSourceResolverClass.getPath(), MondrianProperties.instance().DataSourceResolverClass.getDefaultValue(), "String",
					"the name of the plugin class that resolves data source names", "", false);
			// Eight-argument overload: the extra string after the English description is stored as
			// zhdesc, and the allowed values follow it.
			addMeta("DisableCaching", MondrianProperties.instance().DisableCaching.getPath(), MondrianProperties.instance().DisableCaching.getDefaultValue(), "Boolean",
					"whether a RolapStar's aggregate data cache is cleared after each query", "缓存数据", "true,false", false);
			addMeta("DisableLocalSegmentCache",MondrianProperties.instance().DisableLocalSegmentCache.getPath(), MondrianProperties.instance().DisableLocalSegmentCache.getDefaultValue(), "Boolean",
					"whether the data from segments is cached locally", "true,false", false);
			addMeta("EnableDrillThrough",MondrianProperties.instance().EnableDrillThrough.getPath(), MondrianProperties.instance().EnableDrillThrough.getDefaultValue(), "Boolean",
					"If disabled, Mondrian will throw an exception if someone attempts to perform a drillthrough of any kind", "true,false", false);
			addMeta("EnableExpCache",MondrianProperties.instance().EnableExpCache.getPath(), MondrianProperties.instance().EnableExpCache.getDefaultValue(), "Boolean",
					"whether to use a cache for frequently evaluated expressions", "true,false", false);
			addMeta("EnableGroupingSets", MondrianProperties.instance().EnableGroupingSets.getPath(), MondrianProperties.instance().EnableGroupingSets.getDefaultValue(), "Boolean",
					"whether to generate SQL queries using the GROUPING SETS construct for rollup", "true,false", false);
			addMeta("EnableInMemoryRollup", MondrianProperties.instance().EnableInMemoryRollup.getPath(), MondrianProperties.instance().EnableInMemoryRollup.getDefaultValue(), "Boolean",
					"which turns on or off the in-memory rollup of segment data", "true,false", false);
			addMeta("EnableNativeCrossJoin",MondrianProperties.instance().EnableNativeCrossJoin.getPath(), MondrianProperties.instance().EnableNativeCrossJoin.getDefaultValue(), "Boolean",
					"If enabled some NON EMPTY CrossJoin will be computed in SQL", "true,false", false);
			addMeta("EnableNativeFilter", MondrianProperties.instance().EnableNativeFilter.getPath(), MondrianProperties.instance().EnableNativeFilter.getDefaultValue(), "Boolean",
					"If enabled some Filter() will be computed in SQL", "true,false", false);
			addMeta("EnableNativeNonEmpty", MondrianProperties.instance().EnableNativeNonEmpty.getPath(), MondrianProperties.instance().EnableNativeNonEmpty.getDefaultValue(), "Boolean",
					"If enabled some NON EMPTY set operations like member.children, level.members and member descendants will be computed in SQL", "true,false", false);
			addMeta("EnableNativeOrder", MondrianProperties.instance().EnableNativeOrder.getPath(), MondrianProperties.instance().EnableNativeOrder.getDefaultValue(), "Boolean",
					"If enabled some Subset will be computed in SQL.", "true,false", false);
			addMeta("EnableNativeSubset",MondrianProperties.instance().EnableNativeSubset.getPath(), MondrianProperties.instance().EnableNativeSubset.getDefaultValue(), "Boolean",
					"If enabled some Subset will be computed in SQL.", "true,false", false);
			addMeta("EnableNativeTopCount",MondrianProperties.instance().EnableNativeTopCount.getPath(), MondrianProperties.instance().EnableNativeTopCount.getDefaultValue(), "Boolean",
					"If enabled some Topcount will be computed in SQL.", "true,false", false);
			addMeta("EnableNonEmptyOnAllAxis",MondrianProperties.instance().EnableNonEmptyOnAllAxis.getPath(), MondrianProperties.instance().EnableNonEmptyOnAllAxis.getDefaultValue(), "Boolean",
					"whether each query axis implicit has the NON EMPTY option set", "true,false", false);
			// Flagged editable; the entries passed true are EnableSumBottom, MaxRows,
			// NullMemberCaption, InfinityRepresentation, QueryLimit, QueryTimeout and ResultLimit,
			// and these are what meta returns for editable=true.
			addMeta("EnableSumBottom",MondrianProperties.instance().EnableSumBottom.getPath(), MondrianProperties.instance().EnableSumBottom.getDefaultValue(), "Boolean",
					"controls which decide sum line on bottom or top.", "合计位于底部", "true,false", true);
			addMeta("EnableTotalBottom",MondrianProperties.instance().EnableTotalBottom.getPath(), MondrianProperties.instance().EnableTotalBottom.getDefaultValue(), "Boolean",
					"controls which decide sum line on bottom or top.", "总计位于底部", "true,false", false);
			addMeta("EnableTotalCount",MondrianProperties.instance().EnableTotalCount.getPath(), MondrianProperties.instance().EnableTotalCount.getDefaultValue(), "Boolean",
					"If enabled, first row in the result of an XML/A drill-through request will be filled with the total count of rows in underlying database", "true,false", false);
			addMeta("EnableTriggers", MondrianProperties.instance().EnableTriggers.getPath(), MondrianProperties.instance().EnableTriggers.getDefaultValue(), "Boolean",
					"controls whether to notify the Mondrian system when a property value changes", "true,false", false);
			addMeta("ExecutionHistorySize",MondrianProperties.instance().ExecutionHistorySize.getPath(), MondrianProperties.instance().ExecutionHistorySize.getDefaultValue(), "Integer",
					"defines how many previous execution instances the Monitor keeps in its history so that it can send the events which happen after the fact", "", false);
			addMeta("ExpandNonNative",MondrianProperties.instance().ExpandNonNative.getPath(), MondrianProperties.instance().ExpandNonNative.getDefaultValue(), "Boolean",
					"Whether looking for native evaluation of an expression", "true,false", false);
			addMeta("ExpCompilerClass", MondrianProperties.instance().ExpCompilerClass.getPath(), MondrianProperties.instance().ExpCompilerClass.getDefaultValue(), "String",
					"the name of the class used to compile scalar expressions", "", false);
			addMeta("FilterChildlessSnowflakeMembers", MondrianProperties.instance().FilterChildlessSnowflakeMembers.getPath(), MondrianProperties.instance().FilterChildlessSnowflakeMembers.getDefaultValue(),
					"Boolean",
					"whether to generate joins to filter out members in a snowflake dimension that do not have any children.",
					"true,false", false);
			addMeta("FoodmartJdbcURL", MondrianProperties.instance().FoodmartJdbcURL.getPath(), MondrianProperties.instance().FoodmartJdbcURL.getDefaultValue(), "String",
					"JDBC URL of the FoodMart database", "", false);
			addMeta("GenerateAggregateSql", MondrianProperties.instance().GenerateAggregateSql.getPath(), MondrianProperties.instance().GenerateAggregateSql.getDefaultValue(), "Boolean",
					"whether to print the SQL code generated for aggregate tables", "true,false", false);
			addMeta("GenerateFormattedSql", MondrianProperties.instance().GenerateFormattedSql.getPath(), MondrianProperties.instance().GenerateFormattedSql.getDefaultValue(), "Boolean",
					"whether to print the SQL code in pretty-print mode", "true,false", false);
			addMeta("IgnoreInvalidMembers",MondrianProperties.instance().IgnoreInvalidMembers.getPath(), MondrianProperties.instance().IgnoreInvalidMembers.getDefaultValue(), "Boolean",
					"whether non-existent member errors should be ignored during schema load", "true,false", false);
			addMeta("IgnoreInvalidMembersDuringQuery", MondrianProperties.instance().IgnoreInvalidMembersDuringQuery.getPath(), MondrianProperties.instance().IgnoreInvalidMembersDuringQuery.getDefaultValue(),
					"Boolean",
					"whether non-existent member errors should be ignored during query validation", "true,false", false);
			addMeta("IgnoreMeasureForNonJoiningDimension", MondrianProperties.instance().IgnoreMeasureForNonJoiningDimension.getPath(), MondrianProperties.instance().IgnoreMeasureForNonJoiningDimension.getDefaultValue(),
					"Boolean",
					"whether to ignore measure when non joining dimension is in the tuple during aggregation", "true,false",
					false);
			addMeta("IterationLimit", MondrianProperties.instance().IterationLimit.getPath(), MondrianProperties.instance().IterationLimit.getDefaultValue(), "Integer",
					"the maximum number of iterations allowed when iterating over members to compute aggregates.0 means no limit", "聚集时最大数量", "", false);
			addMeta("JdbcDrivers",MondrianProperties.instance().JdbcDrivers.getPath(), MondrianProperties.instance().JdbcDrivers.getDefaultValue(), "String",
					"a list of JDBC drivers to load automatically", "", false);
			addMeta("JdbcFactoryClass",MondrianProperties.instance().JdbcFactoryClass.getPath(), MondrianProperties.instance().JdbcFactoryClass.getDefaultValue(), "String",
					"the JdbcSchema factory class which determines the list of tables and columns of a specific datasource",
					"", false);
			addMeta("LocalePropFile", MondrianProperties.instance().LocalePropFile.getPath(), MondrianProperties.instance().LocalePropFile.getDefaultValue(), "String",
					"the name of the class whose resource bundle is to be used to for this schema", "", false);
			addMeta("MaxConstraints", MondrianProperties.instance().MaxConstraints.getPath(), MondrianProperties.instance().MaxConstraints.getDefaultValue(), "Integer",
					"Max number of constraints in a single 'IN' SQL clause.recommended oracle 1000,db2 2500,other 10000", "", false);
			addMeta("MaxEvalDepth", MondrianProperties.instance().MaxEvalDepth.getPath(), MondrianProperties.instance().MaxEvalDepth.getDefaultValue(), "Integer",
					"the maximum number of passes allowable while evaluating an MDX expression", "最大执行次数", "", false);
			addMeta("MaxRows", MondrianProperties.instance().MaxRows.getPath(), MondrianProperties.instance().MaxRows.getDefaultValue(), "Integer", "limit on the number of rows from sql",
					"sql最大数据行数", true);
			addMeta("MemoryMonitor", MondrianProperties.instance().MemoryMonitor.getPath(), MondrianProperties.instance().MemoryMonitor.getDefaultValue(), "Boolean",
					"whether the MemoryMonitor should be enabled", "true,false", false);
			addMeta("MemoryMonitorClass", MondrianProperties.instance().MemoryMonitorClass.getPath(), MondrianProperties.instance().MemoryMonitorClass.getDefaultValue(), "String",
					"the name of the class used as a memory monitor", "", false);
			addMeta("MemoryMonitorThreshold",MondrianProperties.instance().MemoryMonitorThreshold.getPath(), MondrianProperties.instance().MemoryMonitorThreshold.getDefaultValue(), "Integer",
					"the default MemoryMonitor percentage threshold", "", false);
			addMeta("NativizeMaxResults",MondrianProperties.instance().NativizeMaxResults.getPath(), MondrianProperties.instance().NativizeMaxResults.getDefaultValue(), "Integer",
					"the maximum number of results contained in a NativizeSet result set", "", false);
			addMeta("NativizeMinThreshold", MondrianProperties.instance().NativizeMinThreshold.getPath(), MondrianProperties.instance().NativizeMinThreshold.getDefaultValue(), "Integer",
					"minimum expected cardinality required in order for NativizeSet to natively evaluate a query", "", false);
			addMeta("NeedDimensionPrefix", MondrianProperties.instance().NeedDimensionPrefix.getPath(), MondrianProperties.instance().NeedDimensionPrefix.getDefaultValue(), "Boolean",
					"elements of dimension (levels, hierarchies, members) need to be prefixed with dimension name in MDX query",
					"true,false", false);
			addMeta("NullMemberRepresentation", MondrianProperties.instance().NullMemberRepresentation.getPath(), MondrianProperties.instance().NullMemberRepresentation.getDefaultValue(), "String",
					"how a null member value is represented in the result output", "Null成员名称", "", false);
			addMeta("NullMemberCaption",  MondrianProperties.instance().NullMemberCaption.getPath(),MondrianProperties.instance().NullMemberCaption.getDefaultValue(), "String",
					"how a null member value is represented in the result output", "Null成员标题", "", true);
			addMeta("InfinityRepresentation", MondrianProperties.instance().InfinityRepresentation.getPath(), MondrianProperties.instance().InfinityRepresentation.getDefaultValue(), "String",
					"how Infinity value is represented in the result output", "Infinity名称", "", true);
			addMeta("OptimizePredicates",MondrianProperties.instance().OptimizePredicates.getPath(), MondrianProperties.instance().OptimizePredicates.getDefaultValue(), "Boolean",
					"whether optimizes predicates", "true,false", false);
			addMeta(
					"PropertyValueMapFactoryClass",
					MondrianProperties.instance().PropertyValueMapFactoryClass.getPath(),
					MondrianProperties.instance().PropertyValueMapFactoryClass.getDefaultValue(),
					"String",
					"the name of the factory class used to create maps of member properties to their respective values",
					"", false);
			addMeta("QueryLimit", MondrianProperties.instance().QueryLimit.getPath(), MondrianProperties.instance().QueryLimit.getDefaultValue(), "Integer",
					"Maximum number of simultaneous queries the system will allow.", "最大并发查询数", "", true);
			addMeta("QueryTimeout", MondrianProperties.instance().QueryTimeout.getPath(), MondrianProperties.instance().QueryTimeout.getDefaultValue(), "Integer",
					"the timeout value (in seconds) for queries", "查询超时时间(秒)", "", true);
			addMeta("ReadAggregates",MondrianProperties.instance().ReadAggregates.getPath(), MondrianProperties.instance().ReadAggregates.getDefaultValue(), "Boolean",
					"whether Mondrian should read aggregate tables", "true,false", false);
			addMeta("ResultLimit", MondrianProperties.instance().ResultLimit.getPath(), MondrianProperties.instance().ResultLimit.getDefaultValue(), "Integer",
					"if set to a value greater than zero, limits the maximum size of a result set", "查询结果行及层级成员的最大数量", "", true);
			addMeta("RolapConnectionShepherdNbThreads", MondrianProperties.instance().RolapConnectionShepherdNbThreads.getPath(), MondrianProperties.instance().RolapConnectionShepherdNbThreads.getDefaultValue(),
					"Integer",
					"Maximum number of MDX query threads per Mondrian server instance", "", false);
			addMeta(
					"RolapConnectionShepherdThreadPollingInterval",
					MondrianProperties.instance().RolapConnectionShepherdThreadPollingInterval.getPath(),
					MondrianProperties.instance().RolapConnectionShepherdThreadPollingInterval.getDefaultValue(),
					"String",
					"the interval value (in milliseconds) between polling operations performed by the RolapConnection shepherd thread. This controls query timeouts and calcelation, so a small value (a few miliseconds) is best. Setting this to a value higher than mondrian.rolap.queryTimeout will result the timeout not being enforced as expected.",
					"", false);
			addMeta("SegmentCache",MondrianProperties.instance().SegmentCache.getPath(), MondrianProperties.instance().SegmentCache.getDefaultValue(), "String",
					"which SegmentCache implementation to use", "", false);
			addMeta("SegmentCacheManagerNumberCacheThreads", MondrianProperties.instance().SegmentCacheManagerNumberCacheThreads.getPath(), MondrianProperties.instance().SegmentCacheManagerNumberCacheThreads.getDefaultValue(), "Integer",
					"Maximum number of threads per Mondrian server instance that are used to run perform operations on the external caches", "", false);
			addMeta("SegmentCacheManagerNumberSqlThreads",MondrianProperties.instance().SegmentCacheManagerNumberSqlThreads.getPath(), MondrianProperties.instance().SegmentCacheManagerNumberSqlThreads.getDefaultValue(),
					"Integer",
					"Maximum number of threads per Mondrian server instance that are used to run SQL queries when populating segments", "", false);
			// The range string lists the two values offered for this property, so a client can
			// render a choice instead of free text.
			addMeta("SolveOrderMode",MondrianProperties.instance().SolveOrderMode.getPath(), MondrianProperties.instance().SolveOrderMode.getDefaultValue(), "String",
					"the behavior of calculated members and sets", "ABSOLUTE,SCOPED", false);
			addMeta("SparseSegmentCountThreshold",MondrianProperties.instance().SparseSegmentCountThreshold.getPath(), MondrianProperties.instance().SparseSegmentCountThreshold.getDefaultValue(), "Integer",
					"whether to choose a sparse or dense representation when storing collections of cell values in memory.",
					"", false);
			addMeta("SparseSegmentDensityThreshold",MondrianProperties.instance().SparseSegmentDensityThreshold.getPath(), MondrianProperties.instance().SparseSegmentDensityThreshold.getDefaultValue(), "Double",
					"whether to choose a sparse or dense representation when storing collections of cell values in memory", "",
					false);
			addMeta("SqlMemberSourceValuePoolFactoryClass",MondrianProperties.instance().SqlMemberSourceValuePoolFactoryClass.getPath(), MondrianProperties.instance().SqlMemberSourceValuePoolFactoryClass.getDefaultValue(),
					"String",
					"the name of the class used in SqlMemberSource to pool common values", "ABSOLUTE,SCOPED", false);
			addMeta("StatisticsProviders",MondrianProperties.instance().StatisticsProviders.getPath(), MondrianProperties.instance().StatisticsProviders.getDefaultValue(), "String",
					"Comma-separated list of classes to be used to get statistics about the number of rows in a table, or the number of distinct values in a column", "ABSOLUTE,SCOPED",
					false);
			addMeta("SumMemberRepresentation", MondrianProperties.instance().SumMemberRepresentation.getPath(), MondrianProperties.instance().SumMemberRepresentation.getDefaultValue(), "String",
					"how a sum member value is represented in the result output", "合计名称", "", false);
			addMeta("TotalMemberRepresentation", MondrianProperties.instance().TotalMemberRepresentation.getPath(), MondrianProperties.instance().TotalMemberRepresentation.getDefaultValue(), "String",
					"how a total member value is represented in the result output", "总计名称", "", false);
			addMeta("UseAggregates",MondrianProperties.instance().UseAggregates.getPath(),  MondrianProperties.instance().UseAggregates.getDefaultValue(), "Boolean",
					"whether Mondrian uses aggregate tables", "true,false", false);
			addMeta("VfsClass",MondrianProperties.instance().VfsClass.getPath(), MondrianProperties.instance().VfsClass.getDefaultValue(), "String",
					"Name of the class that allows Mondrian to read from files or URLs", "", false);
			addMeta("XmlaSchemaRefreshInterval", MondrianProperties.instance().XmlaSchemaRefreshInterval.getPath(), MondrianProperties.instance().XmlaSchemaRefreshInterval.getDefaultValue(), "String",
					"Interval at which to refresh the list of XML/A catalogs. (Usually known as the datasources.xml file.)", "", false);

		} catch (Exception e) {

		}
	}

	/**
	 * Seven-argument form for entries with no Chinese description, so the stored object has no
	 * zhdesc key. It builds one descriptor and stores it under code, replacing any earlier entry
	 * with the same code. Exceptions are swallowed here, so an entry that fails to build is
	 * silently absent while the remaining calls in initMeta still run.
	 */
	private static void addMeta(String name, String code, String defaults, String type, String desc, String range, boolean editable) {
		try {
			JSONObject jO = new JSONObject();
			jO.put("name", name);
			jO.put("code", code);
			jO.put("type", type);
			jO.put("defaults", defaults);
			jO.put("desc", desc);
			jO.put("range", range);
			jO.put("editable", editable);
			// With org.json, a null code makes put throw, which the catch above swallows; a null
			// value for any other key removes that key, so a null default leaves the descriptor
			// without "defaults".
			meta.put(code, jO);
		} catch (Exception e) {

		}
	}

	/**
	 * Same as the seven-argument form but also stores zhdesc; both forms must keep writing the
	 * same key names because meta and innerResetdefault read code, defaults and editable from
	 * either kind of entry.
	 */
	private static void addMeta(String name, String code, String defaults, String type, String desc, String zhdesc, String range, boolean editable) {
		try {
			JSONObject jO = new JSONObject();
			jO.put("name", name);
			jO.put("code", code);
			jO.put("type", type);
			jO.put("defaults", defaults);
			jO.put("desc", desc);
			jO.put("zhdesc", zhdesc);
			jO.put("range", range);
			jO.put("editable", editable);
			meta.put(code, jO);
		} catch (Exception e) {

		}
	}

	protected static final Log logger = LogFactory.getLog(OlapConfigResource.class);

	/**
	 * Passed to FileService.saveFile together with the path when the edited file is written back.
	 */
	public static final String mondrianPropsFilename = "mondrian.properties";

	/**
	 * Location from which update, updateBatch and map read the stored properties file, and to
	 * which update and updateBatch save it.
	 */
	public static final String mondrianPropsPathInJcr = "/etc/mondrian.properties";

	/**
	 * Persists one property and applies it to the running engine. The whole stored file is loaded,
	 * the key is changed or added, and the file is rewritten; only then does
	 * MondrianProperties.setProperty run, so a failed save leaves the runtime value unchanged.
	 * Example: if the file holds a=1, then code=a and value=2 saves a=2, and an unknown code is
	 * added as a new key. A missing code or value makes Properties.setProperty throw, which
	 * becomes {"success":false}, with msg set from the exception message.
	 */
	@POST
	@Produces("application/json")
	@Path("/update")
	public String update(@FormParam("code") String code, @FormParam("value") String value) throws JSONException {
		JSONObject json = new JSONObject();
		try {
			FileService fileService = new FileService();
			InputStream inputStream = fileService.fetchInputStream(mondrianPropsPathInJcr);
			Properties prop = new Properties();// 属性集合对象     
			// Loading through a UTF-8 reader, with a later save through a UTF-8 stream, lets
			// non-ASCII values such as the Chinese captions round-trip without escapes.
			prop.load(new InputStreamReader(inputStream, "UTF-8"));// 将属性文件流装载到Properties对象中    

			//该方法可以将属性文件中已存在的key值改变，或者增加没有的属性。
			prop.setProperty(code, value);

			// Rebuilding the text from the Properties object drops the comments and key order of
			// the stored file, and store adds a timestamp comment line at the top.
			String fileNew = transToStr(prop);
			fileService.saveFile(mondrianPropsPathInJcr, mondrianPropsFilename, mondrianPropsFilename, true, IOUtils.toInputStream(fileNew, "UTF-8"));

			// Runs after the save, so an exception from the save leaves the runtime value
			// unchanged; any string key is accepted here, including codes that are not in meta.
			MondrianProperties.instance().setProperty(code, value);

			json.put("success", true);
			json.put("msg", "success");
		} catch (Exception e) {
			json.put("success", false);
			json.put("msg", e.getMessage());
		}
		return json.toString();
	}

	/**
	 * Expects a JSON list of objects, each with "code" and "value". All entries are merged into
	 * one loaded copy and saved in a single write, then applied to MondrianProperties in list
	 * order, so with a duplicated code the last entry wins in both places. An entry lacking code
	 * or value makes setProperty throw before the save, so nothing is written or applied. An empty
	 * list still rewrites the file but returns "{}" with no success key.
	 */
	@POST
	@Produces("application/json")
	@Path("/updateBatch")
	public String updateBatch(List<Map<String, String>> array) throws JSONException {
		JSONObject json = new JSONObject();
		int size = array.size();
		try {
			FileService fileService = new FileService();
			InputStream inputStream = fileService.fetchInputStream(mondrianPropsPathInJcr);
			Properties prop = new Properties();// 属性集合对象     
			prop.load(new InputStreamReader(inputStream, "UTF-8"));// 将属性文件流装载到Properties对象中    
			for (int i = 0; i < size; i++) {
				String code = array.get(i).get("code");
				String value = array.get(i).get("value");
				//该方法可以将属性文件中已存在的key值改变，或者增加没有的属性。
				prop.setProperty(code, value);

				// Set again on each pass; if a later step throws, the catch below overwrites both
				// keys with the failure result.
				json.put("success", true);
				json.put("msg", "success");
			}
			String fileNew = transToStr(prop);
			fileService.saveFile(mondrianPropsPathInJcr, mondrianPropsFilename, mondrianPropsFilename, true, IOUtils.toInputStream(fileNew, "UTF-8"));
			// Runtime updates follow the file save one by one; if one throws part-way, the earlier
			// entries are already live while the file holds all of them.
			for (int i = 0; i < size; i++) {
				MondrianProperties.instance().setProperty(array.get(i).get("code"), array.get(i).get("value"));
			}
		} catch (Exception e) {
			json.put("success", false);
			json.put("msg", e.getMessage());
		}
		return json.toString();
	}

	/**
	 * Returns the key/value pairs of the stored file, not runtime values or defaults; a key absent
	 * from the file is absent from the data.
	 */
	@GET
	@Produces("application/json")
	@Path("/map")
	public String map() throws JSONException {
		JSONObject json = new JSONObject();
		try {
			FileService fileService = new FileService();
			InputStream inputStream = fileService.fetchInputStream(mondrianPropsPathInJcr);
			Properties prop = new Properties();// 属性集合对象     
			prop.load(new InputStreamReader(inputStream, "UTF-8"));// 将属性文件流装载到Properties对象中    
			// Builds the JSON from the loaded Properties map, so each key becomes a string field.
			JSONObject data = new JSONObject(prop);
			json.put("data", data);
			json.put("success", true);
			json.put("msg", "success");
		} catch (Exception e) {
			json.put("success", false);
			json.put("msg", e.getMessage());
		}
		return json.toString();
	}

	/**
	 * Returns the in-memory MondrianProperties instance, which reflects update and updateBatch
	 * calls, instead of the stored file that map reads.
	 */
	@GET
	@Produces("application/json")
	@Path("/realmap")
	public String realmap() throws JSONException {
		JSONObject json = new JSONObject();
		try {
			JSONObject data = new JSONObject(MondrianProperties.instance());
			json.put("data", data);
			json.put("success", true);
			json.put("msg", "success");
		} catch (Exception e) {
			json.put("success", false);
			json.put("msg", e.getMessage());
		}
		return json.toString();
	}

	/**
	 * Returns the descriptors as an array, each with its current runtime value added as "value",
	 * falling back to the descriptor's default when the property is unset. An absent or empty
	 * editable parameter returns every entry; otherwise an entry is kept when its editable flag,
	 * read as text, equals the parameter ignoring case. Example: editable=TRUE keeps the seven
	 * editable entries, editable=false keeps the rest, and editable=yes keeps none. Entries come
	 * in JSONObject key order, which need not match the order in initMeta.
	 */
	@GET
	@Produces("application/json")
	@Path("/meta")
	public String meta(@QueryParam("editable") String editable) throws JSONException {
		JSONObject json = new JSONObject();
		boolean filterEditable = StringUtils.isNotEmpty(editable);
		try {
			JSONArray data = new JSONArray();
			// The array is attached before it is filled; the response holds the same array object,
			// so entries added below still appear in it.
			json.put("data", data);
			Iterator it = meta.keys();
			while (it.hasNext()) {
				JSONObject jo = meta.optJSONObject(it.next().toString());
				// optString reads the boolean flag as "true" or "false", and the "false" fallback
				// covers descriptors without the key.
				if (filterEditable && !jo.optString("editable", "false").equalsIgnoreCase(editable)) {
					continue;
				}
				// Writes into the shared descriptor rather than a copy, so the value stays in meta
				// and is visible to metaonly and getMondrianPropsMeta until overwritten.
				jo.put("value", MondrianProperties.instance().getProperty(jo.optString("code"), jo.optString("defaults")));
				data.put(jo);
			}
			json.put("success", true);
			json.put("msg", "success");
		} catch (Exception e) {
			json.put("success", false);
			json.put("msg", e.getMessage());
		}
		return json.toString();
	}

	/**
	 * Returns the raw table keyed by property path; descriptors carry "value" only if meta or
	 * innerResetdefault ran earlier.
	 */
	@GET
	@Produces("application/json")
	@Path("/metaonly")
	public String metaonly() throws JSONException {
		JSONObject json = new JSONObject();
		try {
			json.put("data", meta);
			json.put("success", true);
			json.put("msg", "success");
		} catch (Exception e) {
			json.put("success", false);
			json.put("msg", e.getMessage());
		}
		return json.toString();
	}

	/**
	 * Carries no JAX-RS annotations, so it is called only from Java code. It sets every
	 * descriptor's "value" to its default string in the shared table and returns the whole table.
	 * It changes neither the stored file nor MondrianProperties, so only metaonly and
	 * getMondrianPropsMeta see the reset, and only until the next meta call.
	 */
	public String innerResetdefault() throws JSONException {
		JSONObject json = new JSONObject();
		try {
			json.put("data", meta);
			Iterator it = meta.keys();
			while (it.hasNext()) {
				JSONObject jo = meta.optJSONObject(it.next().toString());
				// optString returns an empty string when a descriptor has no "defaults" key, so
				// such entries get an empty value rather than failing.
				jo.put("value", jo.optString("defaults"));
			}
			json.put("success", true);
			json.put("msg", "success");
		} catch (Exception e) {
			json.put("success", false);
			json.put("msg", e.getMessage());
		}
		return json.toString();
	}

	/**
	 * Serialises the properties in properties-file syntax into a string, so load reads the text
	 * back to the same keys and values. With a null comment, store writes only the timestamp
	 * comment line before the entries.
	 */
	public static String transToStr(Properties prop) throws IOException {
		StringWriter sw = new StringWriter();
		prop.store(sw, null);
		return sw.toString();
	}
}
