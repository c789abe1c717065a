/* Stand-in for the outside CSS engine: a computed colour. */
package ro.dalvetec.exml.view.graphics;

/**
 * An RGB colour.
 */
public class Color {
  /**
   * Red, green, blue (0-255).
   */
  private final int red, green, blue;

  /**
   * Constructor.
   * 
   * @param red Red (0-255).
   * @param green Green (0-255).
   * @param blue Blue (0-255).
   */
  public Color(int red, int green, int blue) {
    this.red = red;
    this.green = green;
    this.blue = blue;
  }

  /**
   * @param color A colour.
   * @return "#rrggbb".
   */
  public static String getHexColor(Color color) {
    return String.format("#%02x%02x%02x", color.red, color.green, color.blue);
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof Color && ((Color) obj).red == red && ((Color) obj).green == green
        && ((Color) obj).blue == blue;
  }

  @Override
  public int hashCode() {
    return (red << 16) | (green << 8) | blue;
  }

  @Override
  public String toString() {
    return getHexColor(this);
  }
}
