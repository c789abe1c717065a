package com.valtevik.chemistry.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.Collections;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reading text with colours and the fonts' Unicode map back from a PDF.
 */
public class PDFUtilTest {

  /**
   * Holds the PDFs.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Writes a one page PDF: "Black " in black and "red" in red with the standard Helvetica font,
   * then "Omega Ω" with the font that PDFBox ships, embedded.
   * 
   * @param pdf The file to write.
   * @throws IOException If the PDF cannot be written.
   */
  static void writePdf(File pdf) throws IOException {
    try (PDDocument doc = new PDDocument()) {
      PDPage page = new PDPage();
      doc.addPage(page);
      PDFont embedded = PDType0Font.load(doc,
          PDFont.class.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf"));
      try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
        content.beginText();
        content.setFont(PDType1Font.HELVETICA, 12);
        content.newLineAtOffset(72, 700);
        content.showText("Black ");
        content.setNonStrokingColor(Color.RED);
        content.showText("red");
        content.setNonStrokingColor(Color.BLACK);
        content.setFont(embedded, 12);
        content.newLineAtOffset(0, -20);
        content.showText("Omega \u03a9");
        content.endText();
      }
      doc.save(pdf);
    }
  }

  /**
   * A red run is reported as red, the black text around it as black.
   */
  @Test
  public void testTextAndColors() throws Exception {
    File pdf = folder.newFile("colors.pdf");
    writePdf(pdf);
    String text = PDFUtil.getTextAndColorsFromPDF(pdf);
    assertTrue(text, text.startsWith("[#000000]Black [#ff0000]red\n[#000000]Omega"));
  }

  /**
   * The map lists the characters of the embedded font; the standard font only when fonts that
   * are not embedded are asked for.
   */
  @Test
  public void testEmbeddedFontsUnicodeMap() throws Exception {
    File pdf = folder.newFile("fonts.pdf");
    writePdf(pdf);
    try (PDDocument doc = PDDocument.load(pdf)) {
      String map = PDFUtil.getEmbeddedFontsUnicodeMap(doc, false);
      assertTrue(map, map.matches("(?s).*\\+LiberationSans\n.*<[0-9A-F]{4}> \u03a9\n.*"));
      assertFalse(map, map.contains("Helvetica"));

      map = PDFUtil.getEmbeddedFontsUnicodeMap(doc, true);
      assertTrue(map, map.contains(" Helvetica\n"));
      assertTrue(map, map.contains("\n<72> r\n"));
    }
  }

  /**
   * The content streams of every page are read; a PDF without bookmarks, whose names dictionary
   * holds a file and no destinations, gives none of either.
   */
  @Test
  public void testStreamsOfAllPagesNoBookmarksNoDestinations() throws Exception {
    File pdf = folder.newFile("plain.pdf");
    try (PDDocument doc = new PDDocument()) {
      for (String text : new String[] {"One", "Two"}) {
        PDPage page = new PDPage();
        doc.addPage(page);
        try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
          content.beginText();
          content.setFont(PDType1Font.HELVETICA, 12);
          content.showText(text);
          content.endText();
        }
      }
      PDComplexFileSpecification file = new PDComplexFileSpecification();
      file.setFile("note.txt");
      PDEmbeddedFilesNameTreeNode files = new PDEmbeddedFilesNameTreeNode();
      files.setNames(Collections.singletonMap("note.txt", file));
      PDDocumentNameDictionary names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
      names.setEmbeddedFiles(files);
      doc.getDocumentCatalog().setNames(names);
      doc.save(pdf);
    }
    String streams = PDFUtil.getStreamFromPDF(pdf);
    assertTrue(streams, streams.contains("(One) Tj") && streams.contains("(Two) Tj"));
    assertEquals("", PDFUtil.getBookmarksFromPDF(pdf));
    assertEquals("", PDFUtil.getNamedDestinationsFromPDF(pdf));
  }
}
