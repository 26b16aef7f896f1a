// Stand-in for the engine's DictQuery hook (implemented by the plug-in's DictResource): dictionary lookups.
package mondrian.util;

import java.util.Map;

public interface DictQuery {
  Map<String, String> fetchDict(String name);

  String fetchValue(String dictName, String key);

  String fetchValue(Map<String, String> dict, String key);

  String fetchDefault(Map<String, String> dict);
}
