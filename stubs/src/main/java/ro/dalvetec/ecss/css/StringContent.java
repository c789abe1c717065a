/* Stand-in for the outside CSS engine: a text item of generated content. */
package ro.dalvetec.ecss.css;

/**
 * A text.
 */
public class StringContent extends StaticContent {
  /**
   * The text.
   */
  private final String value;

  /**
   * Constructor.
   * 
   * @param value The text.
   */
  public StringContent(String value) {
    super(0);
    this.value = value;
  }

  /**
   * @return The text.
   */
  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return "string(" + value + ")";
  }
}
