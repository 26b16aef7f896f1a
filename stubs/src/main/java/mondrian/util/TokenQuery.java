// Stand-in for the engine's TokenQuery hook (implemented by the plug-in's TokenResource): token to value.
package mondrian.util;

public interface TokenQuery {
  String token2Value(String appKey, String token);
}
