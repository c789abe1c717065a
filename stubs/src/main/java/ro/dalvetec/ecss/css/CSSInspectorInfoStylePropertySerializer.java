/* Stand-in for the outside CSS engine: writes property values as CSS text. */
package ro.dalvetec.ecss.css;

import org.w3c.css.sac.LexicalUnit;
import org.w3c.flute.parser.LexicalUnitImpl;

import ro.dalvetec.exml.view.graphics.Color;

/**
 * Serializes values.
 */
public class CSSInspectorInfoStylePropertySerializer {
  /**
   * @param propertyName The property name.
   * @param value A lexical unit chain, a {@link Color}, a number or another computed value.
   * @param unused1 Not used.
   * @param unused2 Not used.
   * @return The CSS text: a unit chain as written, a colour as #rrggbb, a font size in points.
   */
  public static String getCSSValueRepr(String propertyName, Object value, boolean unused1, boolean unused2) {
    if (value instanceof LexicalUnit) {
      return LexicalUnitImpl.copy((LexicalUnit) value, false).toString();
    }
    if (value instanceof Color) {
      return Color.getHexColor((Color) value);
    }
    if (value instanceof Number && "font-size".equals(propertyName)) {
      float points = ((Number) value).floatValue();
      return (points == (int) points ? String.valueOf((int) points) : String.valueOf(points)) + "pt";
    }
    return String.valueOf(value);
  }
}
