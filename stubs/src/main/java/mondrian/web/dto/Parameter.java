// Stand-in for the engine's Parameter DTO: one parameter definition, built from a parameter row (JSONObject).
package mondrian.web.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.json.JSONObject;

public class Parameter {
  private String id;
  private String name;
  private String type;
  private String datatype;
  private String defaultValue;
  private String value;
  private String detail;
  private String dbconn;
  private String schema;
  private String desc;
  private String source;

  public Parameter() {
  }

  /** Reads the keys of a parameter row; "value" falls back to "default". */
  public Parameter(JSONObject jo) {
    id = jo.optString("id", null);
    name = jo.optString("name", null);
    type = jo.optString("type", null);
    datatype = jo.optString("datatype", null);
    defaultValue = jo.optString("default", null);
    value = jo.optString("value", defaultValue);
    detail = jo.optString("detail", null);
    dbconn = jo.optString("dbconn", null);
    schema = jo.optString("schema", null);
    desc = jo.optString("desc", null);
    source = jo.optString("source", null);
  }

  public String getId() { return id; }

  public String getName() { return name; }

  public String getType() { return type; }

  public String getDatatype() { return datatype; }

  @JsonProperty("default")
  public String getDefaultValue() { return defaultValue; }

  public String getValue() { return value; }

  public String getDetail() { return detail; }

  public String getDbconn() { return dbconn; }

  public String getSchema() { return schema; }

  public String getDesc() { return desc; }

  public String getSource() { return source; }
}
