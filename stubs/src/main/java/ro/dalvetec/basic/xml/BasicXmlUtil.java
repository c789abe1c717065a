/* Stand-in for the outside XML helper: attribute escaping and QName checking (through Saxon's NameChecker). */
package ro.dalvetec.basic.xml;

import net.sf.saxon.om.NameChecker;

/**
 * XML utilities.
 */
public class BasicXmlUtil {

  /**
   * Escapes a text for use as an attribute value.
   * 
   * @param value The text.
   * @return The text with <code>&amp;</code>, <code>&lt;</code>, <code>&gt;</code> and the
   *  quotes escaped.
   */
  public static String escapeAttributeValue(String value) {
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;");
  }

  /**
   * @param name The name.
   * @return <code>true</code> when the name is a valid XML qualified name.
   */
  public static boolean isValidQName(String name) {
    return NameChecker.isQName(name);
  }
}
