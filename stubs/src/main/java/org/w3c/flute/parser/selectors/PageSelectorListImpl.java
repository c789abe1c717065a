/* Stand-in for the extended Flute parser: a list of page selectors. */
package org.w3c.flute.parser.selectors;

import java.util.ArrayList;
import java.util.List;

import org.w3c.flute.css.sac.PageSelector;
import org.w3c.flute.css.sac.PageSelectorList;

/**
 * Page selectors kept in a list.
 */
public class PageSelectorListImpl implements PageSelectorList {
  /**
   * The selectors.
   */
  private final List<PageSelector> selectors = new ArrayList<>();

  @Override
  public Iterable<PageSelector> getIterable() {
    return selectors;
  }

  @Override
  public void add(PageSelector selector) {
    selectors.add(selector);
  }

  @Override
  public String toString() {
    return selectors.toString();
  }
}
