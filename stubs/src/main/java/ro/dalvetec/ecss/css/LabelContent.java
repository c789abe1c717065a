/* Stand-in for the outside CSS engine: a label item of generated content. */
package ro.dalvetec.ecss.css;

import java.util.Map;

/**
 * A label: its text ("text") and styles ("styles").
 */
public class LabelContent extends StaticContent {
  /**
   * The properties.
   */
  private final Map<String, Object> properties;

  /**
   * Constructor.
   * 
   * @param properties The properties: "text", "styles".
   */
  public LabelContent(Map<String, Object> properties) {
    super(5);
    this.properties = properties;
  }

  /**
   * @return The properties: "text", "styles".
   */
  public Map<String, Object> getProperties() {
    return properties;
  }

  @Override
  public String toString() {
    return "label" + properties;
  }
}
