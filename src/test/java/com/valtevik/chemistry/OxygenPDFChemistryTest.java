package com.valtevik.chemistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valtevik.chemistry.css.FilterException;
import com.valtevik.chemistry.util.PDFUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.LogManager;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The conversion jobs, each run through {@link OxygenPDFChemistry#process}. The runs are
 * unlicensed.
 */
public class OxygenPDFChemistryTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Writes a file in the temporary folder.
   */
  private File write(String name, String content) throws IOException {
    File file = new File(folder.getRoot(), name);
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  /**
   * Converts the input into "out.pdf", with the extra arguments, and returns the FO when the
   * intermediate results are dumped.
   */
  private String convert(File in, boolean dumpIntermediate, String... extra) throws Exception {
    String[] args = new String[extra.length + 4];
    args[0] = "-in";
    args[1] = in.getAbsolutePath();
    args[2] = "-out";
    args[3] = new File(folder.getRoot(), "out.pdf").getAbsolutePath();
    System.arraycopy(extra, 0, args, 4, extra.length);
    OxygenPDFChemistryOptions options = new OxygenPDFChemistryOptions();
    assertTrue(options.parse(args));
    return new OxygenPDFChemistry().process(options, dumpIntermediate, false);
  }

  private String pdfText() throws IOException {
    return PDFUtil.getTextFromPDF(new File(folder.getRoot(), "out.pdf"));
  }

  /**
   * HTML with a linked style sheet (page size) and an inline one (generated content, a first
   * letter).
   */
  @Test
  public void testHtmlWithLinkedAndInlineCss() throws Exception {
    write("linked.css", "@page { size: A5; } p.hidden { display: none; }");
    File html = write("doc.html", "<html><head><link rel='stylesheet' href='linked.css'/>"
        + "<style>h1:before { content: 'Chapter '; } p::first-letter { color: red; }</style></head>"
        + "<body><h1>Intro</h1><p>First paragraph.</p><p class='hidden'>Secret</p></body></html>");
    convert(html, false);
    String text = pdfText();
    assertTrue(text, text.contains("Chapter Intro"));
    assertTrue(text, text.contains("First paragraph."));
    assertTrue(text, !text.contains("Secret"));
    String colors = PDFUtil.getTextAndColorsFromPDF(new File(folder.getRoot(), "out.pdf"));
    assertTrue(colors, colors.contains("[#ff0000]F[#000000]irst paragraph."));
    try (PDDocument pdf = PDDocument.load(new File(folder.getRoot(), "out.pdf"))) {
      assertEquals(PDRectangle.A5.getWidth(), pdf.getPage(0).getMediaBox().getWidth(), 1);
    }
  }

  /**
   * XML with an xml-stylesheet instruction, an entity and a default attribute from its DTD (found
   * through a catalog), and an XInclude.
   */
  @Test
  public void testXmlWithStylesheetEntityDefaultAttributeAndXInclude() throws Exception {
    write("doc.css", "doc, p, note, part { display: block; } note:before { content: attr(label) ': '; }");
    write("doc.dtd", "<!ENTITY product 'Widget'><!ATTLIST note label CDATA 'Remember'>");
    write("part.xml", "<part>Included part.</part>");
    File catalog = write("catalog.xml", "<catalog xmlns='urn:oasis:names:tc:entity:xmlns:xml:catalog'>"
        + "<public publicId='-//TEST//DTD Doc//EN' uri='doc.dtd'/></catalog>");
    File xml = write("doc.xml", "<?xml-stylesheet type='text/css' href='doc.css'?>"
        + "<!DOCTYPE doc PUBLIC '-//TEST//DTD Doc//EN' 'http://example.invalid/doc.dtd'>"
        + "<doc xmlns:xi='http://www.w3.org/2001/XInclude'><p>The &product; works.</p>"
        + "<note>check it</note><xi:include href='part.xml'/></doc>");
    convert(xml, false, "-catalogs", catalog.getAbsolutePath());
    String text = pdfText();
    assertTrue(text, text.contains("The Widget works."));
    assertTrue(text, text.contains("Remember: check it"));
    assertTrue(text, text.contains("Included part."));
  }

  /**
   * An XSL-FO file goes straight to FOP; unlicensed, every page carries the evaluation stamp.
   */
  @Test
  public void testFoToPdfWithEvaluationStamp() throws Exception {
    File fo = write("doc.fo", "<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'>"
        + "<fo:layout-master-set><fo:simple-page-master master-name='p' page-width='100mm' page-height='100mm'>"
        + "<fo:region-body margin='20mm'/></fo:simple-page-master></fo:layout-master-set>"
        + "<fo:page-sequence master-reference='p'><fo:flow flow-name='xsl-region-body'>"
        + "<fo:block>Page one</fo:block><fo:block break-before='page'>Page two</fo:block>"
        + "</fo:flow></fo:page-sequence></fo:root>");
    convert(fo, false);
    try (PDDocument pdf = PDDocument.load(new File(folder.getRoot(), "out.pdf"))) {
      assertEquals(2, pdf.getNumberOfPages());
      String text = PDFUtil.getTextFromPDF(pdf);
      assertTrue(text, text.matches("(?s)Page one\\s+Evaluation version\\s+Page two\\s+Evaluation version\\s*"));
    }
  }

  /**
   * A PDF/UA output needs every font embedded: the evaluation stamp takes the document's own font.
   */
  @Test
  public void testPdfUaStampUsesTheDocumentFont() throws Exception {
    File html = write("doc.html", "<html lang='en'><head><title>Doc</title><style>@font-face { font-family: Liberation;"
        + " src: url('" + PDDocument.class.getResource("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf")
        + "'); } * { font-family: Liberation; font-weight: normal; }</style></head><body><p>Text.</p></body></html>");
    convert(html, false, "-pdf-ua");
    assertTrue(pdfText().contains("Evaluation version"));
    assertEquals("[LiberationSans]", PDFUtil.getFontsFromPDF(new File(folder.getRoot(), "out.pdf")).toString());
  }

  /**
   * The styled content, the FO and the area tree are dumped next to the PDF, and the styled content converts
   * again on its own; with intermediate results, process returns the FO.
   */
  @Test
  public void testDumpStyledContentAndFoThenConvertTheDump() throws Exception {
    File html = write("doc.html", "<html><body><h1>Title</h1><p>Body text.</p></body></html>");
    String fo = convert(html, true, "-dump-styled-content", "-dump-fo", "-dump-area-tree");
    assertTrue(fo, fo.contains("<fo:root"));
    assertEquals(fo, new String(Files.readAllBytes(new File(folder.getRoot(), "out.fo").toPath()),
        StandardCharsets.UTF_8));
    File styled = new File(folder.getRoot(), "out.style.xml");
    assertTrue(new String(Files.readAllBytes(styled.toPath()), StandardCharsets.UTF_8).contains("css:page-sequence"));
    assertTrue(new String(Files.readAllBytes(new File(folder.getRoot(), "out.in.at.xml").toPath()),
        StandardCharsets.UTF_8).contains("<areaTree"));

    new File(folder.getRoot(), "out.pdf").delete();
    convert(styled, false);
    String text = pdfText();
    assertTrue(text, text.contains("Title") && text.contains("Body text."));
  }

  /**
   * A named page starts its own page sequence, the content after it goes back to the default page,
   * and a forced break starts a new page in the same sequence.
   */
  @Test
  public void testNamedPagesAndPageBreaks() throws Exception {
    File html = write("doc.html", "<html><head><style>@page { size: A5; } @page wide { size: A5 landscape; }"
        + " section { page: wide; } h2 { page-break-before: always; }</style></head>"
        + "<body><p>Intro.</p><section><p>Wide.</p></section><p>Narrow.</p><h2>Chapter</h2></body></html>");
    // The W3C page split, then the older one.
    for (String[] extra : new String[][] {{}, {"-no-w3c-page-split-policy"}}) {
      convert(html, false, extra);
      StringBuilder orientations = new StringBuilder();
      try (PDDocument pdf = PDDocument.load(new File(folder.getRoot(), "out.pdf"))) {
        for (int i = 0; i < pdf.getNumberOfPages(); i++) {
          PDRectangle box = pdf.getPage(i).getMediaBox();
          orientations.append(box.getWidth() > box.getHeight() ? "L" : "P");
        }
      }
      assertEquals("PLPP", orientations.toString());
    }
  }

  /**
   * A missing input and a malformed document stop the conversion with messages that name them.
   */
  @Test
  public void testMissingInputAndMalformedXml() throws Exception {
    try {
      convert(new File(folder.getRoot(), "missing.xml"), false);
      fail();
    } catch (FileNotFoundException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("missing.xml"));
    }
    try {
      convert(write("bad.xml", "<doc><p>unclosed</doc>"), false);
      fail();
    } catch (FilterException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("must be terminated by the matching end-tag"));
    }
  }

  /**
   * User and owner passwords and no printing: the PDF opens only with a password, the user gets no printing,
   * and the PDF version is the one asked for.
   */
  @Test
  public void testPdfSecurityAndVersion() throws Exception {
    File pdf = new File(folder.getRoot(), "out.pdf");
    convert(write("doc.html", "<html><body><p>Secret text.</p></body></html>"), false,
        "-pdf-security-enabled", "-pdf-security-user-password", "open", "-pdf-security-owner-password", "own",
        "-pdf-security-noprint",
        "-pdf-version", "1.6");
    try {
      PDDocument.load(pdf).close();
      fail("The PDF opened without its password.");
    } catch (InvalidPasswordException e) {
      // Expected.
    }
    try (PDDocument doc = PDDocument.load(pdf, "open")) {
      assertTrue(doc.isEncrypted());
      assertFalse(doc.getCurrentAccessPermission().canPrint());
      assertEquals(1.6f, doc.getVersion(), 0.01);
    }
  }

  /**
   * A font found in the fonts directory through <code>local()</code> is embedded.
   */
  @Test
  public void testFontsDirAndLocalFontFace() throws Exception {
    File fonts = folder.newFolder("fonts");
    try (InputStream ttf = PDDocument.class.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf")) {
      Files.copy(ttf, new File(fonts, "LiberationSans-Regular.ttf").toPath());
    }
    File pdf = new File(folder.getRoot(), "out.pdf");
    convert(write("doc.html", "<html><head><style>@font-face { font-family: Body; src: local('Liberation Sans'); }"
        + " p { font-family: Body; font-weight: normal; }</style></head><body><p>Embedded.</p></body></html>"), false,
        "-fonts-dir", fonts.getAbsolutePath());
    assertTrue(PDFUtil.getFontsFromPDF(pdf).toString(), PDFUtil.getFontsFromPDF(pdf).contains("LiberationSans"));
  }

  /**
   * Named destinations for the IDs, and the document information from the oxy-pdf-meta
   * properties; the Latin ligatures option is handed on as a system property.
   */
  @Test
  public void testNamedDestinationsMetadataAndLigatures() throws Exception {
    File pdf = new File(folder.getRoot(), "out.pdf");
    convert(write("doc.html", "<html><head><style>body { oxy-pdf-meta-title: 'The title';"
        + " oxy-pdf-meta-author: 'An author'; }</style></head>"
        + "<body><h1 id='intro'>Intro</h1><p id='second'>Text.</p></body></html>"), false,
        "-generate-named-destinations", "-enable-latin-ligatures");
    String destinations = PDFUtil.getNamedDestinationsFromPDF(pdf);
    assertTrue(destinations, destinations.contains("intro") && destinations.contains("second"));
    String info = PDFUtil.getDocumentInformation(pdf);
    assertTrue(info, info.contains("The title") && info.contains("An author"));
    assertEquals("true", System.getProperty("chemistry.enable.latin.ligatures"));

    convert(write("doc2.html", "<html><body><p id='only'>Text.</p></body></html>"), false);
    assertFalse(PDFUtil.getNamedDestinationsFromPDF(pdf).contains("only"));
    assertNull(System.getProperty("chemistry.enable.latin.ligatures"));
  }

  /**
   * The log4j file from the option configures the logging, and the proxy options set the JVM's
   * proxy properties.
   */
  @Test
  public void testLog4jFileAndProxy() throws Exception {
    File log = new File(folder.getRoot(), "run.log");
    File config = write("log4j.properties", "log4j.rootCategory=info, F\n"
        + "log4j.appender.F=org.apache.log4j.FileAppender\n"
        + "log4j.appender.F.File=" + log.getAbsolutePath().replace('\\', '/') + "\n"
        + "log4j.appender.F.layout=org.apache.log4j.PatternLayout\n"
        + "log4j.appender.F.layout.ConversionPattern=%m%n\n");
    LogManager.resetConfiguration();
    try {
      convert(write("doc.html", "<html><body><p>Logged.</p></body></html>"), false,
          "-log4j-file", config.getAbsolutePath(), "-proxy-host", "localhost", "-proxy-port", "3128");
      assertEquals("localhost", System.getProperty("https.proxyHost"));
      assertEquals("3128", System.getProperty("http.proxyPort"));
    } finally {
      LogManager.resetConfiguration();
      for (String property : new String[] {"http.proxyHost", "https.proxyHost", "http.proxyPort", "https.proxyPort"}) {
        System.clearProperty(property);
      }
    }
    String logged = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    assertTrue(logged, logged.contains("No license key found"));
  }
}
