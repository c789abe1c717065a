/* Stand-in for the outside CSS engine: one declaration of a rule. */
package ro.dalvetec.ecss.css;

import org.w3c.css.sac.LexicalUnit;

/**
 * A property with its value.
 */
public class PropertyDeclaration {
  /**
   * The rule that declares it (a {@link PageRule} for page rules), may be <code>null</code>.
   */
  private final Object rule;
  /**
   * The URL of the declaring style sheet.
   */
  private final String cssSystemID;
  /**
   * The property name, lower case.
   */
  private final String property;
  /**
   * The value.
   */
  private final LexicalUnit value;
  /**
   * True for !important.
   */
  private final boolean important;

  /**
   * Constructor.
   * 
   * @param rule The declaring page rule, whose style sheet URL the declaration takes.
   * @param property The property name.
   * @param value The value.
   * @param important True for !important.
   * @param unused Not used.
   */
  public PropertyDeclaration(Object rule, String property, LexicalUnit value, boolean important, boolean unused) {
    this(rule, rule instanceof PageRule ? ((PageRule) rule).getCssSystemID() : null, property, value, important);
  }

  /**
   * Constructor.
   * 
   * @param rule The declaring rule, may be <code>null</code>.
   * @param cssSystemID The URL of the declaring style sheet.
   * @param property The property name.
   * @param value The value.
   * @param important True for !important.
   */
  public PropertyDeclaration(Object rule, String cssSystemID, String property, LexicalUnit value, boolean important) {
    this.rule = rule;
    this.cssSystemID = cssSystemID;
    this.property = property;
    this.value = value;
    this.important = important;
  }

  /**
   * @return The declaring rule.
   */
  public Object getRule() {
    return rule;
  }

  /**
   * @return The property name, lower case.
   */
  public String getProperty() {
    return property;
  }

  /**
   * @return The value.
   */
  public LexicalUnit getValue() {
    return value;
  }

  /**
   * @return True for !important.
   */
  public boolean isImportant() {
    return important;
  }

  /**
   * @return The URL of the declaring style sheet.
   */
  public String getCssSystemID() {
    return cssSystemID;
  }

  @Override
  public String toString() {
    return property + ": " + value + (important ? " !important" : "");
  }
}
