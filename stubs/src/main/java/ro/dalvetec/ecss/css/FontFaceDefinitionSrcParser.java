/* Stand-in for the outside CSS engine: the sources of an @font-face rule. */
package ro.dalvetec.ecss.css;

import java.net.URL;

/**
 * Holds the types for the entries of the <code>src</code> of an @font-face rule.
 */
public class FontFaceDefinitionSrcParser {
  /**
   * Where a font comes from.
   */
  public enum FontLocationType {
    /**
     * url()
     */
    REMOTE,
    /**
     * local()
     */
    LOCAL
  }

  /**
   * One src entry.
   */
  public static class FontLocation {
    /**
     * url() or local().
     */
    private final FontLocationType type;
    /**
     * The style sheet URL.
     */
    private final URL cssURL;
    /**
     * The text of url() or local().
     */
    private final String location;

    /**
     * Constructor.
     * 
     * @param type url() or local().
     * @param cssURL The style sheet URL.
     * @param location The text of url() or local().
     */
    public FontLocation(FontLocationType type, URL cssURL, String location) {
      this.type = type;
      this.cssURL = cssURL;
      this.location = location;
    }

    /**
     * @return url() or local().
     */
    public FontLocationType getType() {
      return type;
    }

    /**
     * @return The style sheet URL, the base of a url().
     */
    public URL getCssURL() {
      return cssURL;
    }

    /**
     * @return The text of url().
     */
    public String getRemoteLocation() {
      return location;
    }

    /**
     * @return The font name of local().
     */
    public String getLocalFontName() {
      return location;
    }
  }
}
