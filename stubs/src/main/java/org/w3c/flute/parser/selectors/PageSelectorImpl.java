/* Stand-in for the extended Flute parser: one page selector. */
package org.w3c.flute.parser.selectors;

import java.util.List;

import org.w3c.flute.css.sac.PageSelector;

/**
 * A page name with its pseudo-classes.
 */
public class PageSelectorImpl implements PageSelector {
  /**
   * The name, or <code>null</code>.
   */
  private final String name;
  /**
   * The pseudo-classes without colon, or <code>null</code>.
   */
  private final List<String> pseudos;

  /**
   * Constructor.
   * 
   * @param name The name, or <code>null</code>.
   * @param pseudos The pseudo-classes without colon, or <code>null</code>.
   */
  public PageSelectorImpl(String name, List<String> pseudos) {
    this.name = name;
    this.pseudos = pseudos;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Iterable<String> getPseudos() {
    return pseudos;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(name == null ? "" : name);
    if (pseudos != null) {
      for (String pseudo : pseudos) {
        sb.append(':').append(pseudo);
      }
    }
    return sb.toString();
  }
}
