/* Stand-in for the outside CSS engine: one @font-face rule. */
package ro.dalvetec.exml.view;

import java.util.List;

import ro.dalvetec.ecss.css.FontFaceDefinitionSrcParser;

/**
 * A font declared by @font-face.
 */
public class FontLoadInfo {
  /**
   * The family, style and weight as declared (style and weight may be <code>null</code>).
   */
  private final String fontFamily, fontStyle, fontWeight;
  /**
   * The src entries, in order.
   */
  private final List<FontFaceDefinitionSrcParser.FontLocation> fontLocations;

  /**
   * Constructor.
   * 
   * @param fontFamily The family.
   * @param fontStyle The style, or <code>null</code>.
   * @param fontWeight The weight, or <code>null</code>.
   * @param fontLocations The src entries, in order.
   */
  public FontLoadInfo(String fontFamily, String fontStyle, String fontWeight,
      List<FontFaceDefinitionSrcParser.FontLocation> fontLocations) {
    this.fontFamily = fontFamily;
    this.fontStyle = fontStyle;
    this.fontWeight = fontWeight;
    this.fontLocations = fontLocations;
  }

  /**
   * @return The src entries, in order.
   */
  public List<FontFaceDefinitionSrcParser.FontLocation> getFontLocations() {
    return fontLocations;
  }

  /**
   * @return The family.
   */
  public String getFontFamily() {
    return fontFamily;
  }

  /**
   * @return The style, or <code>null</code>.
   */
  public String getFontStyle() {
    return fontStyle;
  }

  /**
   * @return The weight, or <code>null</code>.
   */
  public String getFontWeight() {
    return fontWeight;
  }

  /**
   * @return <code>false</code>: styles are never simulated.
   */
  public boolean isSimulateStyle() {
    return false;
  }
}
