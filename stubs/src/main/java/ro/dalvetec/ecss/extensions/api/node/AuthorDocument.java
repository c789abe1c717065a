/* Stand-in for the outside CSS engine: the offset-addressed document. */
package ro.dalvetec.ecss.extensions.api.node;

/**
 * A document.
 */
public interface AuthorDocument {
  /**
   * @return The root element.
   */
  AuthorElement getRootElement();
}
