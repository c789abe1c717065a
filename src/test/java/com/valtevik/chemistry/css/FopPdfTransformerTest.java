package com.valtevik.chemistry.css;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;

import java.io.File;
import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rendering errors from FOP.
 */
public class FopPdfTransformerTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * An FOP error names its place, and the message quotes the lines around it.
   */
  @Test
  public void testFopErrorReportedWithTheLinesAroundIt() throws Exception {
    StreamSource fo = new StreamSource(new StringReader(
        "<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'>\n"
        + "<fo:layout-master-set>\n"
        + "<fo:simple-page-master master-name='p'>\n"
        + "<fo:region-body/>\n"
        + "</fo:simple-page-master>\n"
        + "</fo:layout-master-set>\n"
        + "<fo:page-sequence master-reference='p'>\n"
        + "<fo:block>misplaced</fo:block>\n"
        + "<fo:flow flow-name='xsl-region-body'><fo:block>text</fo:block></fo:flow>\n"
        + "</fo:page-sequence>\n"
        + "</fo:root>\n"));
    fo.setSystemId(new File(folder.getRoot(), "doc.fo").toURI().toString());
    try {
      new FopPdfTransformer(new File(folder.getRoot(), "doc.pdf"), null, () -> new File("."),
          new OxygenPDFChemistryOptions(), false, false).filter(fo);
      fail();
    } catch (FilterException e) {
      String message = e.getMessage();
      assertEquals(message, fo.getSystemId() + ":8:11: \"fo:block\" is not a valid child of \"fo:page-sequence\"!",
          message.substring(0, message.indexOf(" (See position")));
      assertEquals(" \n Content around the error: \n"
          + "4: <fo:region-body/>\n"
          + "5: </fo:simple-page-master>\n"
          + "6: </fo:layout-master-set>\n"
          + "7: <fo:page-sequence master-reference='p'>\n"
          + "8: <fo:block>misplaced</fo:block>\n"
          + "9: <fo:flow flow-name='xsl-region-body'><fo:block>text</fo:block></fo:flow>\n"
          + "10: </fo:page-sequence>\n"
          + "11: </fo:root>\n", message.substring(message.indexOf(" \n Content")));
    }
  }
}
