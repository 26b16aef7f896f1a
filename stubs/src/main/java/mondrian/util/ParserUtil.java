// Stand-in for the engine's ParserUtil: placeholders in SQL/schema text, and schema XML <-> JSON.
package mondrian.util;

import java.io.StringReader;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class ParserUtil {
  /** JSON key of an element's text. Attributes are keys "-" + name; child elements are arrays under their tag. */
  public static final String KEY_TEXT = "#text";
  /** JSON key of raw element content written as is by json2Xml (e.g. a CDATA section); wins over KEY_TEXT. */
  public static final String KEY_HEAD = "#head";

  // Auth placeholder: {table} or {schema.table}, identifier characters only, not after $ or # (those are
  // parameters), so MDX sets such as {[Measures].[X]} never match. MDX in formula="..." attributes and
  // <Formula> elements is matched first (group 1 stays null) and left alone, so {Foo} there is no placeholder.
  private static final Pattern AUTH = Pattern.compile("(?is)formula\\s*=\\s*(?:\"[^\"]*\"|'[^']*')|<formula>.*?</formula>"
      + "|(?<![$#])\\{\\s*([\\p{L}_][\\p{L}\\p{N}_]*(?:\\.[\\p{L}_][\\p{L}\\p{N}_]*)?)\\s*\\}");
  // Parameters: ${name} is replaced as text ("normal"), #{name} is bound as a prepared-statement value.
  private static final Pattern PARAM = Pattern.compile("[$#]\\{\\s*([^{}\\s]+)\\s*\\}");
  // A quoted SQL string (kept as is) or a [column] reference.
  private static final Pattern COLUMN = Pattern.compile("'(?:[^']|'')*'|\\[([^\\[\\]]+)\\]");

  public static Set<String> getUniqueAuthParameters(String text) {
    return names(AUTH, text);
  }

  /** Replaces each {name} whose name is a key of the map; other placeholders stay. */
  public static String replaceAuthParameters(String text, Map<String, String> values) {
    if (text == null || values == null) {
      return text;
    }
    Matcher m = AUTH.matcher(text);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      String value = m.group(1) == null ? null : values.get(m.group(1));
      m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  /** Names used as ${name} or #{name}. */
  public static Set<String> getUniqueParametersNormalAndPrepare(String sql) {
    return names(PARAM, sql);
  }

  private static Set<String> names(Pattern pattern, String text) {
    Set<String> result = new LinkedHashSet<String>();
    if (text != null) {
      Matcher m = pattern.matcher(text);
      while (m.find()) {
        if (m.group(1) != null) {
          result.add(m.group(1));
        }
      }
    }
    return result;
  }

  public static String concat(Collection<String> items, String separator, String prefix, String suffix) {
    StringBuilder sb = new StringBuilder(prefix);
    if (items != null) {
      for (Iterator<String> it = items.iterator(); it.hasNext(); ) {
        sb.append(it.next()).append(it.hasNext() ? separator : "");
      }
    }
    return sb.append(suffix).toString();
  }

  /** Rewrites [column] references of a calculated column into quoted identifiers. */
  public static String simpleColumns(String detail, String startQuote, String endQuote) {
    if (detail == null) {
      return null;
    }
    String end = endQuote == null ? startQuote : endQuote;
    Matcher m = COLUMN.matcher(detail);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      String col = m.group(1);
      m.appendReplacement(sb, Matcher.quoteReplacement(col == null ? m.group() : startQuote + col.trim() + end));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  /** Parses XML into {rootTag: element}; see KEY_TEXT for the element form. Key order follows the document. */
  public static JSONObject toJson(String xml) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    f.setExpandEntityReferences(false);
    DocumentBuilder builder = f.newDocumentBuilder();
    builder.setErrorHandler(new DefaultHandler() {
      public void fatalError(SAXParseException e) throws SAXException {
        throw e;
      }
    });
    Element root = builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
    return ordered().put(root.getTagName(), toJson(root));
  }

  private static JSONObject ordered() {
    return new JSONObject(new LinkedHashMap<Object, Object>());
  }

  private static JSONObject toJson(Element el) throws Exception {
    JSONObject jo = ordered();
    NamedNodeMap attrs = el.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      jo.put("-" + attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
    }
    StringBuilder text = new StringBuilder();
    NodeList children = el.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node n = children.item(i);
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        String tag = n.getNodeName();
        JSONArray list = jo.optJSONArray(tag);
        if (list == null) {
          list = new JSONArray();
          jo.put(tag, list);
        }
        list.put(toJson((Element) n));
      } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
        text.append(n.getNodeValue());
      }
    }
    if (text.toString().trim().length() > 0) {
      jo.put(KEY_TEXT, text.toString().trim());
    }
    return jo;
  }

  /** Writes the JSON form back as XML; the result is {"xml": text}. */
  public static JSONObject json2Xml(JSONObject json) throws Exception {
    StringBuilder sb = new StringBuilder();
    writeChildren(json, sb);
    return new JSONObject().put("xml", sb.toString());
  }

  private static void writeChildren(JSONObject jo, StringBuilder sb) throws Exception {
    for (Iterator<?> it = jo.keys(); it.hasNext(); ) {
      String key = it.next().toString();
      if (key.startsWith("-") || key.startsWith("#")) {
        continue;
      }
      Object value = jo.get(key);
      if (value instanceof JSONArray) {
        JSONArray list = (JSONArray) value;
        for (int i = 0; i < list.length(); i++) {
          writeElement(key, list.get(i), sb);
        }
      } else {
        writeElement(key, value, sb);
      }
    }
  }

  private static void writeElement(String tag, Object value, StringBuilder sb) throws Exception {
    sb.append('<').append(tag);
    if (!(value instanceof JSONObject)) {
      sb.append('>').append(escape(String.valueOf(value), false)).append("</").append(tag).append('>');
      return;
    }
    JSONObject jo = (JSONObject) value;
    for (Iterator<?> it = jo.keys(); it.hasNext(); ) {
      String key = it.next().toString();
      if (key.startsWith("-")) {
        sb.append(' ').append(key.substring(1)).append("=\"").append(escape(jo.getString(key), true)).append('"');
      }
    }
    sb.append('>');
    int start = sb.length();
    if (jo.has(KEY_HEAD)) {
      sb.append(jo.getString(KEY_HEAD));
    } else if (jo.has(KEY_TEXT)) {
      sb.append(escape(jo.getString(KEY_TEXT), false));
    }
    writeChildren(jo, sb);
    if (sb.length() == start) {
      sb.setLength(start - 1);
      sb.append("/>");
    } else {
      sb.append("</").append(tag).append('>');
    }
  }

  private static String escape(String s, boolean attribute) {
    StringBuilder sb = new StringBuilder();
    for (char c : s.toCharArray()) {
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append(attribute ? "&quot;" : "\""); break;
        case '\n': sb.append(attribute ? "&#10;" : "\n"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
