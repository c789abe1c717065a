/* Stand-in for the outside CSS engine: a target-counter() item of generated content. */
package ro.dalvetec.ecss.css;

/**
 * The page number of a link target.
 */
public class TargetCounterContent extends StaticContent {
  /**
   * The target ID, without '#'.
   */
  private final String urlFragment;

  /**
   * Constructor.
   * 
   * @param urlFragment The target ID, without '#'.
   */
  public TargetCounterContent(String urlFragment) {
    super(7);
    this.urlFragment = urlFragment;
  }

  /**
   * @return The target ID, without '#'.
   */
  public String getUrlFragment() {
    return urlFragment;
  }

  @Override
  public String toString() {
    return "target-counter(" + urlFragment + ")";
  }
}
