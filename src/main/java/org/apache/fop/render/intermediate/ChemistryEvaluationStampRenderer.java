package org.apache.fop.render.intermediate;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Map;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.fonts.Typeface;
import org.apache.fop.render.intermediate.util.IFDocumentHandlerProxy;

/**
 * Draws the evaluation stamp on every page of the rendered PDF, when it is to be shown.
 */
public class ChemistryEvaluationStampRenderer {

  /**
   * The text of the stamp.
   */
  public static final String STAMP_TEXT = "Evaluation version";

  /**
   * The single instance.
   */
  private static final ChemistryEvaluationStampRenderer INSTANCE = new ChemistryEvaluationStampRenderer();

  /**
   * <code>true</code> to draw the stamp.
   */
  private volatile boolean showStamp;

  /**
   * @return The single instance.
   */
  public static ChemistryEvaluationStampRenderer getInstance() {
    return INSTANCE;
  }

  /**
   * @param showStamp <code>true</code> to draw the stamp on the pages rendered from now on.
   */
  public void setShowStamp(boolean showStamp) {
    this.showStamp = showStamp;
  }

  /**
   * Creates the user agent for a PDF rendering. When the stamp is shown, its PDF document handler
   * draws the stamp at the bottom of every page, over the page content.
   * 
   * @param fopFactory The FOP factory.
   * @return The user agent.
   * @throws FOPException If the PDF document handler cannot be created.
   */
  public FOUserAgent createUserAgent(FopFactory fopFactory) throws FOPException {
    FOUserAgent userAgent = fopFactory.newFOUserAgent();
    if (showStamp) {
      IFDocumentHandler pdfHandler = fopFactory.getRendererFactory().createDocumentHandler(
          userAgent, MimeConstants.MIME_PDF);
      userAgent.setDocumentHandlerOverride(new IFDocumentHandlerProxy(pdfHandler) {
        private Dimension pageSize;
        private IFPainter painter;

        @Override
        public void startPage(int index, String name, String pageMasterName, Dimension size)
            throws IFException {
          pageSize = size;
          super.startPage(index, name, pageMasterName, size);
        }

        @Override
        public IFPainter startPageContent() throws IFException {
          painter = super.startPageContent();
          return painter;
        }

        @Override
        public void endPageContent() throws IFException {
          // The stamp takes a font the document already uses (so a PDF/UA output, whose fonts
          // must all be embedded, gets no other font), Helvetica when none has its letters.
          FontTriplet font = new FontTriplet("Helvetica", "normal", 400);
          Map<String, Typeface> usedFonts = getFontInfo().getUsedFonts();
          for (Map.Entry<FontTriplet, String> triplet : getFontInfo().getFontTriplets().entrySet()) {
            Typeface typeface = usedFonts.get(triplet.getValue());
            if (typeface != null && STAMP_TEXT.chars().allMatch(c -> typeface.hasChar((char) c))) {
              font = triplet.getKey();
              break;
            }
          }
          // Sizes are in millipoints: 10pt gray text, 10pt from the left and bottom edges.
          painter.setFont(font.getName(), font.getStyle(), font.getWeight(), "normal", 10000, Color.GRAY);
          painter.drawText(10000, pageSize.height - 10000, 0, 0, null, STAMP_TEXT);
          super.endPageContent();
        }
      });
    }
    return userAgent;
  }
}
