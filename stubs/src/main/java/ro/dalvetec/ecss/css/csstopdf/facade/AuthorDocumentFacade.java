/* Stand-in for the outside CSS engine: a styled document and its services. */
package ro.dalvetec.ecss.css.csstopdf.facade;

import java.io.Reader;
import java.util.List;

import ro.dalvetec.ecss.extensions.api.AuthorDocumentController;
import ro.dalvetec.ecss.extensions.api.node.AuthorDocument;
import ro.dalvetec.exml.view.FontLoadInfo;

/**
 * A document with its styles.
 */
public class AuthorDocumentFacade {
  /**
   * The document.
   */
  private final DocumentModel document;
  /**
   * The styles.
   */
  private final StyleSheetFacade styleSheet;
  /**
   * The counters.
   */
  private final CountersManagerFacade counters;
  /**
   * The font faces.
   */
  private final List<FontLoadInfo> fontFaces;

  AuthorDocumentFacade(DocumentModel document, StyleSheetFacade styleSheet, CountersManagerFacade counters,
      List<FontLoadInfo> fontFaces) {
    this.document = document;
    this.styleSheet = styleSheet;
    this.counters = counters;
    this.fontFaces = fontFaces;
  }

  /**
   * @return The controller that changes the document.
   */
  public AuthorDocumentController getController() {
    return document;
  }

  /**
   * @return The document.
   */
  public AuthorDocument getDocument() {
    return document;
  }

  /**
   * @return The counters.
   */
  public CountersManagerFacade getCountersManagerFacade() {
    return counters;
  }

  /**
   * @return The styles.
   */
  public StyleSheetFacade getStylesheetFacade() {
    return styleSheet;
  }

  /**
   * @return The @font-face rules.
   */
  public List<FontLoadInfo> getFontFaces() {
    return fontFaces;
  }

  /**
   * @return Makes the cell grids of tables.
   */
  public TableLogicalLayoutFacade getTableLogicalLayoutFacade() {
    return new TableLogicalLayoutFacade(styleSheet);
  }

  /**
   * @return The document, as changed, written as XML.
   */
  public Reader getDocumentReader() {
    return document.getDocumentReader();
  }
}
