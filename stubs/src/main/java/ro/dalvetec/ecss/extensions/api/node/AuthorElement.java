/* Stand-in for the outside CSS engine: an element of the offset-addressed document model. */
package ro.dalvetec.ecss.extensions.api.node;

import java.util.List;

import ro.dalvetec.ecss.extensions.api.AuthorElementBaseInterface;

/**
 * An element, with its attributes and children.
 */
public interface AuthorElement extends AuthorNode, AuthorElementBaseInterface {
  /**
   * @param qName The qualified attribute name.
   * @return The value, <code>null</code> if absent.
   */
  AttrValue getAttribute(String qName);

  /**
   * Sets an attribute; an <code>xmlns</code> or <code>xmlns:*</code> one declares a namespace in
   * the written document but does not change the namespace of the element.
   * 
   * @param qName The qualified attribute name.
   * @param value The value.
   */
  void setAttribute(String qName, AttrValue value);

  /**
   * @param qName The qualified attribute name, that may be absent.
   */
  void removeAttribute(String qName);

  /**
   * @return The children, in order.
   */
  List<AuthorNode> getContentNodes();

  /**
   * @return The name without prefix.
   */
  String getLocalName();
}
