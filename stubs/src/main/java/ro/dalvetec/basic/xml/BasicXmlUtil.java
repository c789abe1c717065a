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
   * @return The text with <code>&amp;</code>, <code>&lt;</code>, <code>&gt;</code>, the double
   *  quote and the line breaks and tabs (which parsers would turn into spaces) escaped.
   */
  public static String escapeAttributeValue(String value) {
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("\n", "&#10;").replace("\r", "&#13;").replace("\t", "&#9;");
  }

  /**
   * @param name The name.
   * @return <code>true</code> when the name is a valid XML qualified name.
   */
  public static boolean isValidQName(String name) {
    return NameChecker.isQName(name);
  }
}
