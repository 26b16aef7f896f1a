// Stand-in for the OLAP engine's Util: connect-string parsing into a PropertyList.
package mondrian.olap;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a connect string into ordered key/value pairs: unquoted values are trimmed, quoted ones
 * are kept as written, segments without '=' are skipped, and a later key replaces an earlier one
 * ignoring case.
 */
public class Util {
  /** Parses {@code k=v;k2='v;2'}; a value in ' or " quotes may hold ';' and a doubled quote. */
  public static PropertyList parseConnectString(String s) {
    PropertyList list = new PropertyList();
    int n = s == null ? 0 : s.length();
    int i = 0;
    while (i < n) {
      int eq = s.indexOf('=', i);
      int semi = s.indexOf(';', i);
      if (eq < 0 || (semi >= 0 && semi < eq)) {
        i = semi < 0 ? n : semi + 1;
        continue;
      }
      String key = s.substring(i, eq).trim();
      int j = eq + 1;
      while (j < n && Character.isWhitespace(s.charAt(j))) {
        j++;
      }
      String value;
      if (j < n && (s.charAt(j) == '\'' || s.charAt(j) == '"')) {
        char q = s.charAt(j++);
        StringBuilder sb = new StringBuilder();
        while (j < n) {
          char c = s.charAt(j++);
          if (c != q) {
            sb.append(c);
          } else if (j < n && s.charAt(j) == q) {
            sb.append(q);
            j++;
          } else {
            break;
          }
        }
        value = sb.toString();
        int next = s.indexOf(';', j);
        i = next < 0 ? n : next + 1;
      } else {
        int next = s.indexOf(';', j);
        if (next < 0) {
          next = n;
        }
        value = s.substring(j, next).trim();
        i = next + 1;
      }
      if (key.length() > 0) {
        list.put(key, value);
      }
    }
    return list;
  }

  /** Ordered connect properties; keys match ignoring case. */
  public static class PropertyList {
    private final List<String[]> list = new ArrayList<String[]>();

    public String get(String key) {
      return get(key, null);
    }

    public String get(String key, String defaultValue) {
      for (String[] pair : list) {
        if (pair[0].equalsIgnoreCase(key)) {
          return pair[1];
        }
      }
      return defaultValue;
    }

    public String put(String key, String value) {
      for (String[] pair : list) {
        if (pair[0].equalsIgnoreCase(key)) {
          String old = pair[1];
          pair[1] = value;
          return old;
        }
      }
      list.add(new String[] {key, value});
      return null;
    }
  }
}
