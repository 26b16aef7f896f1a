// Stand-in for the engine's JacksonUtil: Jackson 2 conversions between beans, JSON text and org.json arrays.
package mondrian.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import java.io.IOException;
import org.json.JSONArray;
import org.json.JSONException;

public class JacksonUtil {
  // Unknown keys are skipped, a single value is read as a one-element list, nulls are left out.
  private static final ObjectMapper MAPPER = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
      .configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true)
      .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
      .setSerializationInclusion(JsonInclude.Include.NON_NULL);

  public static String toJson(Object value) {
    try {
      return MAPPER.writeValueAsString(value);
    } catch (IOException e) {
      throw new IllegalArgumentException("Cannot write JSON: " + e.getMessage(), e);
    }
  }

  /** Serialises a list (or one bean, as a one-element array) into an org.json array. */
  public static JSONArray toJsonArray(Object value) {
    if (value == null) {
      return new JSONArray();
    }
    String json = toJson(value);
    try {
      return new JSONArray(json.startsWith("[") ? json : "[" + json + "]");
    } catch (JSONException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  public static <T> T readValue(String json, Class<T> type) {
    try {
      return MAPPER.readValue(json, type);
    } catch (IOException e) {
      throw new IllegalArgumentException("Cannot read JSON: " + e.getMessage(), e);
    }
  }

  public static <T> T readValue(String json, TypeReference<T> type) {
    try {
      return MAPPER.readValue(json, type);
    } catch (IOException e) {
      throw new IllegalArgumentException("Cannot read JSON: " + e.getMessage(), e);
    }
  }
}
