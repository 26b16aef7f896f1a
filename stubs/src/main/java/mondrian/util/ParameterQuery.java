// Stand-in for the engine's ParameterQuery hook (implemented by the plug-in's ParameterResource): parameter lookups.
package mondrian.util;

import java.util.Collection;
import java.util.Map;
import mondrian.web.dto.Parameter;
import org.json.JSONObject;

public interface ParameterQuery {
  Map<String, String> fetchDefault(Collection<String> names);

  Map<String, JSONObject> fetchConfig(Collection<String> names);

  Parameter fetchOne(String name);
}
