/* Stand-in for the outside CSS engine: what elements and pseudo-elements have in common. */
package ro.dalvetec.ecss.extensions.api;

/**
 * An element or a pseudo-element that styles can be computed for.
 */
public interface AuthorElementBaseInterface {
  /**
   * @return The qualified name of an element, or the name of a pseudo-element ("before",
   *  "after", "marker", "first-letter", "first-line", "footnote-call", "footnote-marker").
   */
  String getName();
}
