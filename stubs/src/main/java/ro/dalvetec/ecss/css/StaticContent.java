/* Stand-in for the outside CSS engine: one item of generated content. */
package ro.dalvetec.ecss.css;

/**
 * An item of generated content.
 */
public abstract class StaticContent {
  /**
   * The kind: 0 string, 1 URI, 2 counter(), 3 counters(), 4 form control, 5 label, 6 leader,
   * 7 target-counter(), 8 content(), 9 string().
   */
  private final int type;

  /**
   * Constructor.
   * 
   * @param type The kind.
   */
  protected StaticContent(int type) {
    this.type = type;
  }

  /**
   * @return The kind: 0 string, 1 URI, 2 counter(), 3 counters(), 4 form control, 5 label,
   *  6 leader, 7 target-counter(), 8 content(), 9 string().
   */
  public int getType() {
    return type;
  }

  @Override
  public boolean equals(Object obj) {
    return obj != null && obj.getClass() == getClass() && toString().equals(obj.toString());
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }
}
