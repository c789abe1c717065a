/* Stand-in for the outside CSS engine: a string() item of generated content. */
package ro.dalvetec.ecss.css;

/**
 * The value of a named string (string-set).
 */
public class StringFunctionContent extends StaticContent {
  /**
   * Which assignment of the string on the page.
   */
  public enum Position {
    FIRST, START, LAST, FIRST_EXCEPT
  }

  /**
   * The string name.
   */
  private final String name;
  /**
   * Which assignment.
   */
  private final Position position;

  /**
   * Constructor.
   * 
   * @param name The string name.
   * @param position Which assignment.
   */
  public StringFunctionContent(String name, Position position) {
    super(9);
    this.name = name;
    this.position = position;
  }

  /**
   * @return The string name.
   */
  public String getName() {
    return name;
  }

  /**
   * @return Which assignment.
   */
  public Position getPosition() {
    return position;
  }

  @Override
  public String toString() {
    return "string(" + name + ", " + position + ")";
  }
}
