package com.valtevik.chemistry.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The editor window shows a PDF's streams, text and Unicode map, and saves an edited stream.
 * It needs a display (Xvfb will do), so it is skipped when there is none.
 */
public class PDFEditorTest {

  /**
   * Holds the PDF.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Gets one of the editor's text areas.
   * 
   * @param editor The editor.
   * @param name The field name of the text area.
   * @return The text area.
   * @throws Exception If there is no such field.
   */
  private static JTextArea getArea(PDFEditor editor, String name) throws Exception {
    Field field = PDFEditor.class.getDeclaredField(name);
    field.setAccessible(true);
    return (JTextArea) field.get(editor);
  }

  /**
   * Opening fills the stream, text and Unicode map areas; an edited stream, applied, is saved
   * into the file.
   */
  @Test
  public void testOpenEditApply() throws Exception {
    Assume.assumeFalse("No display", GraphicsEnvironment.isHeadless());
    File pdf = folder.newFile("edit.pdf");
    PDFUtilTest.writePdf(pdf);
    PDFEditor[] editor = new PDFEditor[1];
    SwingUtilities.invokeAndWait(() -> editor[0] = new PDFEditor());
    try {
      editor[0].open(pdf);
      JTextArea inputArea = getArea(editor[0], "inputArea");
      String streams = inputArea.getText();
      assertTrue(streams, streams.contains("(Black ) Tj"));
      assertEquals("Black red\nOmega \u03a9\n", getArea(editor[0], "textArea").getText());
      assertTrue(getArea(editor[0], "fontMapArea").getText().contains(" \u03a9\n"));

      inputArea.setText(streams.replace("(Black ) Tj", "(White ) Tj"));
      editor[0].applyChanges();
      assertEquals("White red\nOmega \u03a9\n", PDFUtil.getTextFromPDF(pdf));
    } finally {
      SwingUtilities.invokeAndWait(() -> editor[0].dispose());
    }
  }

  /**
   * A first page with two content streams, the second with a byte above 127 in a string, is
   * saved on apply as one stream with the same bytes and no stream marker.
   */
  @Test
  public void testApplyJoinsStreamsKeepingTheirBytes() throws Exception {
    Assume.assumeFalse("No display", GraphicsEnvironment.isHeadless());
    File pdf = folder.newFile("streams.pdf");
    try (PDDocument doc = new PDDocument()) {
      PDPage page = new PDPage();
      doc.addPage(page);
      page.setResources(new PDResources());
      page.getResources().put(COSName.getPDFName("F1"), PDType1Font.HELVETICA);
      page.setContents(Arrays.asList(
          new PDStream(doc, new ByteArrayInputStream("BT /F1 12 Tf 72 700 Td (Hello ) Tj".getBytes(StandardCharsets.ISO_8859_1))),
          new PDStream(doc, new ByteArrayInputStream("(Caf\u00e9) Tj ET".getBytes(StandardCharsets.ISO_8859_1)))));
      doc.save(pdf);
    }
    PDFEditor[] editor = new PDFEditor[1];
    SwingUtilities.invokeAndWait(() -> editor[0] = new PDFEditor());
    try {
      editor[0].open(pdf);
      editor[0].applyChanges();
      try (PDDocument doc = PDDocument.load(pdf); InputStream content = doc.getPage(0).getContents()) {
        assertEquals("BT /F1 12 Tf 72 700 Td (Hello ) Tj\n(Caf\u00e9) Tj ET",
            new String(content.readAllBytes(), StandardCharsets.ISO_8859_1));
      }
      assertEquals("Hello Caf\u00e9\n", PDFUtil.getTextFromPDF(pdf));
    } finally {
      SwingUtilities.invokeAndWait(() -> editor[0].dispose());
    }
  }
}
