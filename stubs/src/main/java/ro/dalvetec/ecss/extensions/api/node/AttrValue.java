/* Stand-in for the outside CSS engine: an attribute value of the document model. */
package ro.dalvetec.ecss.extensions.api.node;

/**
 * An attribute value, kept as escaped XML text.
 */
public class AttrValue {
  /**
   * The escaped text.
   */
  private final String rawValue;
  /**
   * The unescaped text, made on demand.
   */
  private String value;

  /**
   * Constructor.
   * 
   * @param rawValue The value, escaped for an XML attribute.
   */
  public AttrValue(String rawValue) {
    this.rawValue = rawValue;
  }

  /**
   * @return The escaped text, as written in the document.
   */
  public String getRawValue() {
    return rawValue;
  }

  /**
   * @return The unescaped value.
   */
  public String getValue() {
    if (value == null) {
      value = unescape(rawValue);
    }
    return value;
  }

  @Override
  public String toString() {
    return getValue();
  }

  /**
   * Replaces the predefined entities and character references.
   * 
   * @param text The escaped text.
   * @return The plain text.
   */
  private static String unescape(String text) {
    if (text.indexOf('&') == -1) {
      return text;
    }
    StringBuilder sb = new StringBuilder(text.length());
    int i = 0;
    while (i < text.length()) {
      char c = text.charAt(i);
      int semi = c == '&' ? text.indexOf(';', i) : -1;
      if (semi == -1) {
        sb.append(c);
        i++;
        continue;
      }
      String ref = text.substring(i + 1, semi);
      if ("amp".equals(ref)) {
        sb.append('&');
      } else if ("lt".equals(ref)) {
        sb.append('<');
      } else if ("gt".equals(ref)) {
        sb.append('>');
      } else if ("quot".equals(ref)) {
        sb.append('"');
      } else if ("apos".equals(ref)) {
        sb.append('\'');
      } else if (ref.startsWith("#x") || ref.startsWith("#X")) {
        sb.appendCodePoint(Integer.parseInt(ref.substring(2), 16));
      } else if (ref.startsWith("#")) {
        sb.appendCodePoint(Integer.parseInt(ref.substring(1)));
      } else {
        sb.append(c);
        i++;
        continue;
      }
      i = semi + 1;
    }
    return sb.toString();
  }
}
