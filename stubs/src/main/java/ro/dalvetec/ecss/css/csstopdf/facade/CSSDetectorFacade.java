/* Stand-in for the outside CSS engine's CSS detector: finds the style sheets a document names (xml-stylesheet, link, style) in its first 128 KiB. */
package ro.dalvetec.ecss.css.csstopdf.facade;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Detects the CSS associated with a document.
 */
public class CSSDetectorFacade {

  /**
   * How many characters of the document are read.
   */
  private static final int PREFIX_SIZE = 128 * 1024;

  /**
   * The prefix of the URL that carries the content of a style element.
   */
  private static final String INLINE_CSS_PREFIX = "data:text/css;base64,";

  /**
   * A comment (skipped), an xml-stylesheet processing instruction (group 1), a link element
   * (group 2) or a style element (group 3).
   */
  private static final Pattern ASSOCIATION = Pattern.compile(
      "<!--.*?-->"
      + "|<\\?xml-stylesheet\\s(.*?)\\?>"
      + "|<(?:\\w+:)?link\\s([^>]*)>"
      + "|<(?:\\w+:)?style(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?style\\s*>",
      Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  /**
   * An attribute or pseudo-attribute: name (group 1) and value (group 2, 3 or 4).
   */
  private static final Pattern ATTRIBUTE = Pattern.compile(
      "([\\w:.-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))");

  /**
   * Detects the style sheets associated with the document, in document order.
   * 
   * @param source The document.
   * @return The absolute URLs of the style sheets, the content of style elements as
   *  <code>data:text/css;base64,</code> URLs, or <code>null</code> if there is none.
   * @throws IOException When the document cannot be read.
   */
  public String[] detectCSS(org.xml.sax.InputSource source) throws IOException {
    Reader reader = source.getCharacterStream();
    if (reader == null) {
      reader = source.getByteStream() != null
          ? new InputStreamReader(source.getByteStream(), source.getEncoding() != null ? source.getEncoding() : "UTF-8")
          : EncodingDetectorFacade.createReader(new URL(source.getSystemId()));
    }
    char[] buffer = new char[PREFIX_SIZE];
    int length = 0;
    int read;
    while (length < PREFIX_SIZE && (read = reader.read(buffer, length, PREFIX_SIZE - length)) != -1) {
      length += read;
    }

    List<String> hrefs = new ArrayList<>();
    Matcher matcher = ASSOCIATION.matcher(new String(buffer, 0, length));
    while (matcher.find()) {
      if (matcher.group(1) != null) {
        Map<String, String> attributes = getAttributes(matcher.group(1));
        if ("text/css".equalsIgnoreCase(attributes.get("type")) && attributes.get("href") != null) {
          hrefs.add(makeAbsolute(attributes.get("href"), source.getSystemId()));
        }
      } else if (matcher.group(2) != null) {
        Map<String, String> attributes = getAttributes(matcher.group(2));
        String rel = attributes.get("rel");
        if (rel != null && rel.toLowerCase(Locale.ENGLISH).matches("(.*\\s)?stylesheet(\\s.*)?")
            && !rel.toLowerCase(Locale.ENGLISH).contains("alternate") && attributes.get("href") != null) {
          hrefs.add(makeAbsolute(attributes.get("href"), source.getSystemId()));
        }
      } else if (matcher.group(3) != null) {
        String css = matcher.group(3).replace("<![CDATA[", "").replace("]]>", "");
        hrefs.add(INLINE_CSS_PREFIX + Base64.getEncoder().encodeToString(css.getBytes(StandardCharsets.UTF_8)));
      }
    }
    return hrefs.isEmpty() ? null : hrefs.toArray(new String[hrefs.size()]);
  }

  /**
   * Reads the attributes of a start tag or the pseudo-attributes of a processing instruction.
   * 
   * @param text The text after the name.
   * @return The values by lower-case name, the predefined entities replaced.
   */
  private static Map<String, String> getAttributes(String text) {
    Map<String, String> attributes = new HashMap<>();
    Matcher matcher = ATTRIBUTE.matcher(text);
    while (matcher.find()) {
      String value = matcher.group(2) != null ? matcher.group(2)
          : matcher.group(3) != null ? matcher.group(3) : matcher.group(4);
      value = value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
          .replace("&apos;", "'").replace("&amp;", "&");
      attributes.put(matcher.group(1).toLowerCase(Locale.ENGLISH), value.trim());
    }
    return attributes;
  }

  /**
   * Resolves a reference against the document's system ID.
   * 
   * @param href The reference.
   * @param systemId The system ID, may be <code>null</code>.
   * @return The absolute URL, or the reference as it is when it cannot be resolved.
   */
  private static String makeAbsolute(String href, String systemId) {
    try {
      return systemId == null ? href : new URL(new URL(systemId), href).toString();
    } catch (IOException e) {
      return href;
    }
  }
}
