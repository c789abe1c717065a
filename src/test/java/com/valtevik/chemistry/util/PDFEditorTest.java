package com.valtevik.chemistry.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.Field;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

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
}
