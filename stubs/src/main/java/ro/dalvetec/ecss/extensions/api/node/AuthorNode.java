/* Stand-in for the outside CSS engine: a node of the offset-addressed document model. */
package ro.dalvetec.ecss.extensions.api.node;

/**
 * A node: element, text, comment or processing instruction.
 */
public interface AuthorNode {
  /**
   * An element.
   */
  int NODE_TYPE_ELEMENT = 0;
  /**
   * A text.
   */
  int NODE_TYPE_TEXT = 1;
  /**
   * A comment.
   */
  int NODE_TYPE_COMMENT = 2;
  /**
   * A processing instruction.
   */
  int NODE_TYPE_PI = 3;

  /**
   * @return One of the NODE_TYPE_* constants.
   */
  int getType();

  /**
   * @return The namespace of an element as parsed ("" for none), <code>null</code> for other nodes.
   */
  String getNamespace();

  /**
   * @return The parent element, <code>null</code> for the root element and for nodes outside it.
   */
  AuthorNode getParent();

  /**
   * @return The first offset of the node.
   */
  int getStartOffset();

  /**
   * @return The last offset of the node.
   */
  int getEndOffset();

  /**
   * @return The text of a text node, of a comment or of a processing instruction; all the text
   *  inside an element.
   */
  String getTextContent();
}
