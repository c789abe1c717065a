/* Stand-in for the extended Flute parser: the selectors of an @page rule. */
package org.w3c.flute.css.sac;

/**
 * A list of page selectors.
 */
public interface PageSelectorList {
  /**
   * @return The selectors, in order.
   */
  Iterable<PageSelector> getIterable();

  /**
   * @param selector A selector to append.
   */
  void add(PageSelector selector);
}
