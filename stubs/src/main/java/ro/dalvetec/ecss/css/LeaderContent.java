/* Stand-in for the outside CSS engine: a leader() item of generated content. */
package ro.dalvetec.ecss.css;

/**
 * A leader.
 */
public class LeaderContent extends StaticContent {
  /**
   * The pattern: dotted, solid, space or a text.
   */
  private final String pattern;

  /**
   * Constructor.
   * 
   * @param pattern The pattern: dotted, solid, space or a text.
   */
  public LeaderContent(String pattern) {
    super(6);
    this.pattern = pattern;
  }

  /**
   * @return The pattern: dotted, solid, space or a text.
   */
  public String getPattern() {
    return pattern;
  }

  @Override
  public String toString() {
    return "leader(" + pattern + ")";
  }
}
