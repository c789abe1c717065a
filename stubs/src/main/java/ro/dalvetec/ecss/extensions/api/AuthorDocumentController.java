/* Stand-in for the outside CSS engine: edits the offset-addressed document model. */
package ro.dalvetec.ecss.extensions.api;

import javax.swing.undo.UndoManager;

import ro.dalvetec.ecss.extensions.api.node.AttrValue;
import ro.dalvetec.ecss.extensions.api.node.AuthorElement;

/**
 * Changes the document. Every element start and end takes one offset, every character of text one
 * offset, every comment and processing instruction one offset.
 */
public interface AuthorDocumentController {
  /**
   * Creates a detached empty element; the prefix "css" gives the CSS namespace.
   * 
   * @param qName The qualified name.
   * @return The element, to be given to {@link #insertElement(int, AuthorElement)}.
   */
  AuthorElement createElement(String qName);

  /**
   * Inserts an element so that its start is at the offset. The start offset of an element plus one
   * makes it a first child, the end offset of an element a last child.
   * 
   * @param offset The offset.
   * @param element The element made by {@link #createElement(String)}.
   */
  void insertElement(int offset, AuthorElement element);

  /**
   * Inserts text at the offset.
   * 
   * @param offset The offset.
   * @param text The text.
   */
  void insertText(int offset, String text);

  /**
   * Sets an attribute.
   * 
   * @param name The qualified name.
   * @param value The value.
   * @param element The element.
   */
  void setAttribute(String name, AttrValue value, AuthorElement element);

  /**
   * @return The undo manager. No edit is ever recorded.
   */
  UndoManager getUndoManager();
}
