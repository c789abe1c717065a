package com.valtevik.chemistry.util;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColorN;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColorSpace;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceCMYKColor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceGrayColor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceRGBColor;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/**
 * Extracts the text of a PDF together with its color. Each run of characters is preceded by
 * its fill color as <code>[#rrggbb]</code> when the color differs from the one written before.
 */
public class PDFTextAndColorStripper extends PDFTextStripper {

  /**
   * The fill color of each processed character.
   */
  private final Map<TextPosition, PDColor> colors = new IdentityHashMap<>();

  /**
   * The color written last, <code>null</code> before the first character.
   */
  private String lastColor;

  /**
   * Constructor.
   * 
   * @throws IOException If the operators cannot be loaded.
   */
  public PDFTextAndColorStripper() throws IOException {
    // The text stripper does not track the fill color, these operators set it.
    addOperator(new SetNonStrokingColorSpace());
    addOperator(new SetNonStrokingColor());
    addOperator(new SetNonStrokingColorN());
    addOperator(new SetNonStrokingDeviceGrayColor());
    addOperator(new SetNonStrokingDeviceRGBColor());
    addOperator(new SetNonStrokingDeviceCMYKColor());
  }

  /**
   * Get the text of the document, with the color of each run.
   * 
   * @param doc The PDF document.
   * @return The text and colors.
   * @throws IOException If the document cannot be read.
   */
  public String getTextAndColors(PDDocument doc) throws IOException {
    lastColor = null;
    return getText(doc);
  }

  @Override
  protected void processTextPosition(TextPosition text) {
    colors.put(text, getGraphicsState().getNonStrokingColor());
    super.processTextPosition(text);
  }

  @Override
  protected void writeString(String text, List<TextPosition> textPositions) throws IOException {
    StringBuilder result = new StringBuilder();
    for (TextPosition position : textPositions) {
      String color = String.format("[#%06x]", colors.get(position).toRGB());
      if (!color.equals(lastColor)) {
        result.append(color);
        lastColor = color;
      }
      result.append(position.getUnicode());
    }
    writeString(result.toString());
  }
}
