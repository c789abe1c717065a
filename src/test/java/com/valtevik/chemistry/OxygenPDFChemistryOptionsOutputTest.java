package com.valtevik.chemistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valtevik.chemistry.util.PDFUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.LogManager;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The options that change the output, and the logging and proxy options, each through
 * {@link OxygenPDFChemistry#process}. The runs are unlicensed.
 */
public class OxygenPDFChemistryOptionsOutputTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private File write(String name, String content) throws IOException {
    File file = new File(folder.getRoot(), name);
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  /**
   * Converts the input into "out.pdf" with the extra arguments and returns the PDF file.
   */
  private File convert(File in, String... extra) throws Exception {
    File out = new File(folder.getRoot(), "out.pdf");
    String[] args = new String[extra.length + 4];
    args[0] = "-in";
    args[1] = in.getAbsolutePath();
    args[2] = "-out";
    args[3] = out.getAbsolutePath();
    System.arraycopy(extra, 0, args, 4, extra.length);
    OxygenPDFChemistryOptions options = new OxygenPDFChemistryOptions();
    assertTrue(options.parse(args));
    new OxygenPDFChemistry().process(options, false, false);
    return out;
  }

  /**
   * User and owner passwords and no printing: the PDF opens only with a password, the user gets no printing,
   * and the PDF version is the one asked for.
   */
  @Test
  public void testPdfSecurityAndVersion() throws Exception {
    File pdf = convert(write("doc.html", "<html><body><p>Secret text.</p></body></html>"),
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
    File pdf = convert(write("doc.html", "<html><head><style>@font-face { font-family: Body; src: local('Liberation Sans'); }"
        + " p { font-family: Body; font-weight: normal; }</style></head><body><p>Embedded.</p></body></html>"),
        "-fonts-dir", fonts.getAbsolutePath());
    assertTrue(PDFUtil.getFontsFromPDF(pdf).toString(), PDFUtil.getFontsFromPDF(pdf).contains("LiberationSans"));
  }

  /**
   * Named destinations for the IDs, and the document information from the oxy-pdf-meta
   * properties; the Latin ligatures option is handed on as a system property.
   */
  @Test
  public void testNamedDestinationsMetadataAndLigatures() throws Exception {
    File pdf = convert(write("doc.html", "<html><head><style>body { oxy-pdf-meta-title: 'The title';"
        + " oxy-pdf-meta-author: 'An author'; }</style></head>"
        + "<body><h1 id='intro'>Intro</h1><p id='second'>Text.</p></body></html>"),
        "-generate-named-destinations", "-enable-latin-ligatures");
    String destinations = PDFUtil.getNamedDestinationsFromPDF(pdf);
    assertTrue(destinations, destinations.contains("intro") && destinations.contains("second"));
    String info = PDFUtil.getDocumentInformation(pdf);
    assertTrue(info, info.contains("The title") && info.contains("An author"));
    assertEquals("true", System.getProperty("chemistry.enable.latin.ligatures"));

    convert(write("doc2.html", "<html><body><p id='only'>Text.</p></body></html>"));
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
      convert(write("doc.html", "<html><body><p>Logged.</p></body></html>"),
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
