/* Stand-in for the outside CSS engine: parses a document and its style sheets and computes the styles. */
package ro.dalvetec.ecss.css.csstopdf.facade;

import java.io.File;
import java.util.function.Supplier;

import javax.xml.transform.stream.StreamSource;

import org.w3c.css.sac.InputSource;

import ro.dalvetec.ecss.css.Styles;

/**
 * Makes styled documents.
 */
public class AuthorDocumentFacadeFactory {
  /**
   * Parses a document, applies the style sheets and computes the styles of every element.
   * 
   * @param document The document.
   * @param styleSheets The style sheets, in cascade order; null entries are skipped.
   * @param stylesFactory Makes every styles object.
   * @param installDir The installation directory (not used).
   * @return The styled document.
   * @throws Exception When the document or a style sheet cannot be read.
   */
  public AuthorDocumentFacade createFacade(StreamSource document, InputSource[] styleSheets,
      Supplier<? extends Styles> stylesFactory, File installDir) throws Exception {
    DocumentModel model = new DocumentModel(document);
    CssSheetParser sheets = new CssSheetParser();
    for (InputSource styleSheet : styleSheets) {
      if (styleSheet != null) {
        sheets.parse(styleSheet);
      }
    }
    CountersManagerFacade counters = new CountersManagerFacade();
    StyleSheetFacade styleSheet = new StyleSheetFacade(sheets, stylesFactory, document.getSystemId(),
        model.getRootElement(), counters);
    return new AuthorDocumentFacade(model, styleSheet, counters, sheets.fontFaces);
  }
}
