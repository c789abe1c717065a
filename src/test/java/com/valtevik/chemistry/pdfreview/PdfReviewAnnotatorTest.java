package com.valtevik.chemistry.pdfreview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valtevik.chemistry.OxygenPDFChemistry;
import com.valtevik.chemistry.OxygenPDFChemistryOptions;
import com.valtevik.chemistry.util.PDFUtil;

import java.io.File;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Review entries become sticky notes where their named destinations point.
 */
public class PdfReviewAnnotatorTest {

  /**
   * Holds the PDFs.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * The converter with the sticky-notes option shows the two comments of an XML file as text
   * annotations; without the option there are none.
   */
  @Test
  public void testConverterShowsCommentsAsStickyNotes() throws Exception {
    File css = folder.newFile("doc.css");
    Files.write(css.toPath(), "doc, p { display: block; }".getBytes(StandardCharsets.UTF_8));
    File xml = folder.newFile("doc.xml");
    Files.write(xml.toPath(), ("<?xml-stylesheet type='text/css' href='doc.css'?>"
        + "<doc><p>First <!-- Check this --> paragraph.</p><p>Second.<!--And that--></p></doc>")
        .getBytes(StandardCharsets.UTF_8));
    File pdf = new File(folder.getRoot(), "doc.pdf");
    String[] args = {"-in", xml.getPath(), "-out", pdf.getPath(),
        "-show-changes-and-comments-as-pdf-sticky-notes"};
    for (boolean notes : new boolean[] {true, false}) {
      OxygenPDFChemistryOptions options = new OxygenPDFChemistryOptions();
      assertTrue(options.parse(notes ? args : Arrays.copyOf(args, 4)));
      new OxygenPDFChemistry().process(options, false, false);
      String annotations = PDFUtil.getAnnotationsFromPDF(pdf, "Link", false);
      assertEquals(annotations, notes ? 2 : 0, annotations.split("Subtype:Text", -1).length - 1);
      assertEquals(annotations, notes, annotations.contains("Contents:Check this\n"));
      assertEquals(annotations, notes, annotations.contains("Contents:And that\n"));
    }

    // A converter that has shown notes adds none to its next document, the dump of styled content.
    OxygenPDFChemistry converter = new OxygenPDFChemistry();
    OxygenPDFChemistryOptions options = new OxygenPDFChemistryOptions();
    String[] dumping = Arrays.copyOf(args, args.length + 1);
    dumping[args.length] = "-dump-styled-content";
    assertTrue(options.parse(dumping));
    converter.process(options, false, false);
    options = new OxygenPDFChemistryOptions();
    assertTrue(options.parse(new String[] {"-in", new File(folder.getRoot(), "doc.style.xml").getPath(),
        "-out", pdf.getPath()}));
    converter.process(options, false, false);
    assertFalse(PDFUtil.getAnnotationsFromPDF(pdf, "Link", false).contains("Subtype:Text"));
  }

  /**
   * Renders a document with two review destinations, one on each page, and one other
   * destination.
   * 
   * @return The PDF.
   * @throws Exception If FOP fails.
   */
  private File renderPdf() throws Exception {
    String fo = "<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'"
        + " xmlns:fox='http://xmlgraphics.apache.org/fop/extensions'>"
        + "<fo:layout-master-set><fo:simple-page-master master-name='p' page-width='210mm'"
        + " page-height='297mm' margin='20mm'><fo:region-body/></fo:simple-page-master>"
        + "</fo:layout-master-set>"
        + "<fox:destination internal-destination='chapter'/>"
        + "<fox:destination internal-destination='review-note-1'/>"
        + "<fox:destination internal-destination='review-note-2'/>"
        + "<fo:page-sequence master-reference='p'><fo:flow flow-name='xsl-region-body'>"
        + "<fo:block id='chapter'>First <fo:inline id='review-note-1'/>page.</fo:block>"
        + "<fo:block break-before='page'>Second <fo:inline id='review-note-2'/>page.</fo:block>"
        + "</fo:flow></fo:page-sequence></fo:root>";
    File pdf = folder.newFile("review.pdf");
    try (OutputStream out = Files.newOutputStream(pdf.toPath())) {
      Fop fop = FopFactory.newInstance(folder.getRoot().toURI()).newFop(MimeConstants.MIME_PDF, out);
      TransformerFactory.newInstance().newTransformer().transform(
          new StreamSource(new StringReader(fo)), new SAXResult(fop.getDefaultHandler()));
    }
    return pdf;
  }

  /**
   * Each entry becomes a text annotation on the page of its destination, with its text and
   * date; the review destinations are removed, the others kept.
   */
  @Test
  public void testNotesAtDestinations() throws Exception {
    File pdf = renderPdf();
    Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    date.setTimeInMillis(0);
    List<ReviewEntry> entries = Arrays.asList(
        new ReviewEntry("Check this", date, "review-note-1"),
        new ReviewEntry("And that", date, "review-note-2"));
    new PdfReviewAnnotator(pdf, () -> entries).applyAnnotations();

    String note = " Annotation\n    Subtype:Text\n    Contents:%s\n"
        + "    Date:D:19700101000000+00'00'\n    Author:null\n";
    assertEquals(
        "---------- Page 1 ------------\n" + String.format(note, "Check this")
        + "---------- Page 2 ------------\n" + String.format(note, "And that"),
        PDFUtil.getAnnotationsFromPDF(pdf, null, false));
    assertEquals("chapter\n", PDFUtil.getNamedDestinationsFromPDF(pdf));
  }

  /**
   * Without entries (notes off, or no comments) the PDF is not touched.
   */
  @Test
  public void testNoEntriesLeavesPdfUntouched() throws Exception {
    File pdf = renderPdf();
    byte[] before = Files.readAllBytes(pdf.toPath());
    new PdfReviewAnnotator(pdf, () -> null).applyAnnotations();
    new PdfReviewAnnotator(pdf, () -> Collections.emptyList()).applyAnnotations();
    assertArrayEquals(before, Files.readAllBytes(pdf.toPath()));
  }
}
