/* Stand-in for the outside CSS engine: a counter() or counters() item of generated content. */
package ro.dalvetec.ecss.css;

/**
 * A counter() (type 2) or counters() (type 3) call.
 */
public class CounterContent extends StaticContent {
  /**
   * The counter name.
   */
  private final String counterName;
  /**
   * The separator of counters(), <code>null</code> for counter().
   */
  private final String separator;
  /**
   * The list style type.
   */
  private final String listStyleType;

  /**
   * Constructor.
   * 
   * @param counterName The counter name.
   * @param separator The separator of counters(), <code>null</code> for counter().
   * @param listStyleType The list style type.
   */
  public CounterContent(String counterName, String separator, String listStyleType) {
    super(separator == null ? 2 : 3);
    this.counterName = counterName;
    this.separator = separator;
    this.listStyleType = listStyleType;
  }

  /**
   * @return The counter name.
   */
  public String getCounterName() {
    return counterName;
  }

  /**
   * @return The separator of counters(), <code>null</code> for counter().
   */
  public String getSeparator() {
    return separator;
  }

  /**
   * @return The list style type, "decimal" by default.
   */
  public String getListStyleType() {
    return listStyleType;
  }

  @Override
  public String toString() {
    return "counter(" + counterName + ", " + separator + ", " + listStyleType + ")";
  }
}
