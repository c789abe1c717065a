/* Stand-in for the extended Flute parser: one selector of an @page rule. */
package org.w3c.flute.css.sac;

/**
 * A page selector: a page name and pseudo-classes.
 */
public interface PageSelector {
  /**
   * @return The page name, <code>null</code> for an anonymous page.
   */
  String getName();

  /**
   * @return The pseudo-classes without colon ("first", "left"…), <code>null</code> if none.
   */
  Iterable<String> getPseudos();
}
